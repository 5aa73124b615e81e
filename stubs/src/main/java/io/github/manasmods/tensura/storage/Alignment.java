// Stand-in for Tensura's Alignment (not served): an existence's alignment.
package io.github.manasmods.tensura.storage;

public enum Alignment { DEFAULT, HOLY, MAJIN }
