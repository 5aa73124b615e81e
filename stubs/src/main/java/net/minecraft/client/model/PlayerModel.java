// Stand-in for Minecraft's PlayerModel (not served): the player-shaped model's toggleable parts (nothing is drawn).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Minecraft's PlayerModel extends HumanoidModel and draws; this one only holds parts and toggles
 * their visibility.
 */
public class PlayerModel<T extends LivingEntity> {
    private final ModelPart root;
    public final ModelPart hat;
    public final ModelPart jacket;
    public final ModelPart leftSleeve;
    public final ModelPart rightSleeve;
    public final ModelPart leftPants;
    public final ModelPart rightPants;

    public PlayerModel(ModelPart root, boolean slim) {
        this.root = root;
        hat = root.getChild("hat");
        jacket = root.getChild("jacket");
        leftSleeve = root.getChild("left_sleeve");
        rightSleeve = root.getChild("right_sleeve");
        leftPants = root.getChild("left_pants");
        rightPants = root.getChild("right_pants");
    }

    public void setAllVisible(boolean visible) {
        for (ModelPart part : root.children()) part.visible = visible;
    }
}
