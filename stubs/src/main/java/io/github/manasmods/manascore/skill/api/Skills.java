// Stand-in for ManasCore's Skills (not served): the per-entity skill storage's interface type (SkillStorage implements it).
package io.github.manasmods.manascore.skill.api;

public interface Skills {}
