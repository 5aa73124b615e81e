/*
 * Decides whether a block position lies in a Nebula headquarters field, a square of half-width
 * FIELD_RADIUS around each headquarters in a mapped dimension, and uses that to gate block
 * changes, container use, hostile spawns and entry. plotAt is the shared lookup; the event checks
 * call it and then consult the owning Nebula's membership and permissions. tickPlayer runs on each
 * player tick: it pushes players who may not enter back out, and once a second it builds or clears
 * glass wall segments near a border and fills End-stone islands chunk by chunk. Two static sets
 * shared by all players remember each segment's last state, so a segment is rewritten only when
 * its state flips.
 */
package com.jz.jeremistensura.nebula;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

/** Headquarters fields: block, Skill, container, explosion and spawn protection, closed-field walls and the lazy Nebula-End islands. */
public final class NebulaProtectionManager {
    /** Half-width of the closed field every headquarters reserves. */
    public static final int FIELD_RADIUS = 300;
    /**
     * Circular reach of the End-stone fill around an End headquarters; it is measured with
     * Math.hypot, unlike the square field.
     */
    private static final int ISLAND_RADIUS = 360;
    /**
     * Length of one wall segment along a border; segments start at world coordinates that are
     * multiples of 32.
     */
    private static final int SEGMENT = 32;
    /**
     * Keys of segments last filled with glass. A key sits in at most one of these two sets,
     * because walls moves it out of the other before rewriting. The sets live only in memory, so
     * after a restart every segment is rewritten once.
     */
    private static final Set<String> BUILT_WALLS = ConcurrentHashMap.newKeySet();
    /**
     * Keys of segments last cleared for a war participant.
     */
    private static final Set<String> OPENED_WALLS = ConcurrentHashMap.newKeySet();

    /**
     * A field hit: the owning Nebula, the headquarters centre and the build radius for the
     * Nebula's level. inBuildArea is a square test with inclusive bounds, so a build radius of 10
     * covers 21 by 21 columns.
     */
    public record ProtectedPlot(UUID nebula, int x, int z, int buildRadius) {
        public boolean inBuildArea(BlockPos pos) { return Math.abs(pos.getX() - x) <= buildRadius && Math.abs(pos.getZ() - z) <= buildRadius; }
    }

    private NebulaProtectionManager() {}

    /**
     * Linear scan of Nebula.Dimension values by dimension key. It returns null for any unmapped
     * level, and callers treat that as "no protection".
     */
    static Nebula.Dimension dimension(Level level) {
        for (Nebula.Dimension dimension : Nebula.Dimension.values()) if (dimension.key().equals(level.dimension())) return dimension;
        return null;
    }

    /** The headquarters field containing pos, or null outside every field. */
    public static ProtectedPlot plotAt(Level level, BlockPos pos) {
        // A null level or one without a server yields no field. Containment uses the larger of the
        // X and Z offsets, so with a headquarters at (0, 0) the position (300, -299) is inside and
        // (301, 0) is not. The first Nebula that matches wins.
        Nebula.Dimension dimension = level == null || level.getServer() == null ? null : dimension(level);
        if (dimension == null) return null;
        for (Nebula nebula : NebulaManager.all(level.getServer())) {
            Nebula.Headquarters hq = nebula.headquarters(dimension);
            if (hq != null && Math.abs(pos.getX() - hq.x()) <= FIELD_RADIUS && Math.abs(pos.getZ() - hq.z()) <= FIELD_RADIUS)
                return new ProtectedPlot(nebula.id(), hq.x(), hq.z(), NebulaManager.buildRadius(nebula.level()));
        }
        return null;
    }

    // Inside a field only members allowed to build may change blocks, and only within the unlocked building radius.
    public static boolean canAbilityModify(Level level, BlockPos pos, UUID casterId) {
        // Outside every field anything goes.
        ProtectedPlot plot = plotAt(level, pos);
        if (plot == null) return true;
        Nebula owner = NebulaManager.data(level.getServer()).byId(plot.nebula());
        // Inside a field a null caster is refused, and a member with BUILD permission is still
        // refused outside the unlocked build radius.
        return owner != null && casterId != null && plot.inBuildArea(pos) && owner.hasPermission(casterId, Nebula.Permission.BUILD);
    }

    /** BlockEvent.BreakEvent and EntityPlaceEvent: false cancels. */
    public static boolean canBuild(ServerPlayer player, BlockPos pos) {
        // && binds tighter than ||, so only an operator at level 2 who is also in creative
        // bypasses the plot check.
        if (player.hasPermissions(2) && player.isCreative() || canAbilityModify(player.level(), pos, player.getUUID())) return true;
        player.displayClientMessage(Component.literal("This Nebula headquarters is protected.").withStyle(ChatFormatting.RED), true);
        return false;
    }

    /** PlayerInteractEvent.RightClickBlock on a container: false cancels. */
    public static boolean canOpenContainer(ServerPlayer player, BlockPos pos) {
        ProtectedPlot plot = plotAt(player.level(), pos);
        Nebula owner = plot == null ? null : NebulaManager.data(player.getServer()).byId(plot.nebula());
        // No field means owner is null and access is granted. Any member may open containers,
        // whatever their permissions.
        if (owner == null || owner.member(player.getUUID()) != null || player.hasPermissions(2) && player.isCreative()) return true;
        player.displayClientMessage(Component.literal("Containers in this headquarters belong to " + owner.name() + ".").withStyle(ChatFormatting.RED), true);
        return false;
    }

    /** FinalizeSpawnEvent / EntityJoinLevelEvent: true cancels a hostile spawn inside a field. */
    public static boolean blocksHostileSpawn(Entity entity) { return entity instanceof Monster && plotAt(entity.level(), entity.blockPosition()) != null; }

    /**
     * The war check runs last, only after membership, the headquarters guest list and operator
     * level have all failed.
     */
    static boolean mayEnter(ServerPlayer player, Nebula owner, Nebula.Dimension dimension) {
        return owner == null || owner.member(player.getUUID()) != null || owner.headquartersGuests.contains(player.getUUID()) || player.hasPermissions(2)
                || NebulaWarManager.canEnterEnemyHeadquarters(player, owner, dimension);
    }

    /** PlayerTickEvent.Post: the virtual wall (walking or Skill-teleporting into a closed field pushes out), wall segments and End islands. */
    public static void tickPlayer(ServerPlayer player) {
        Nebula.Dimension dimension = dimension(player.level());
        if (dimension == null) return;
        ProtectedPlot plot = plotAt(player.level(), player.blockPosition());
        Nebula owner = plot == null ? null : NebulaManager.data(player.getServer()).byId(plot.nebula());
        // This runs on every tick the player stands inside, so they are pushed out as soon as they
        // arrive, whether they walked or teleported in.
        if (owner != null && !mayEnter(player, owner, dimension)) {
            double dx = player.getX() - plot.x(), dz = player.getZ() - plot.z();
            // Pushes along whichever axis the player is further out on. When both offsets are
            // zero, X is chosen.
            boolean alongX = Math.abs(dx) >= Math.abs(dz);
            // Places the player 3 blocks beyond the border on their own side. With a headquarters
            // at (0, 0) and the player at (100, -250), the Z axis wins, so they land at (100,
            // -303). A zero dx is pushed toward +X.
            double x = alongX ? plot.x() + Math.signum(dx == 0 ? 1 : dx) * (FIELD_RADIUS + 3) : player.getX();
            // dz cannot be zero here, because the Z branch is taken only when |dz| > |dx|.
            double z = alongX ? player.getZ() : plot.z() + Math.signum(dz) * (FIELD_RADIUS + 3);
            // Height and facing are kept; only X or Z changes.
            player.teleportTo(player.serverLevel(), x, player.getY(), z, player.getYRot(), player.getXRot());
            player.displayClientMessage(Component.literal("The headquarters field of " + owner.name() + " is closed.").withStyle(ChatFormatting.RED), true);
        }
        // Walls and islands are refreshed only once every 20 of the player's own ticks.
        if (player.tickCount % 20 != 0) return;
        walls(player, dimension);
        // Covers the 5×5 chunks around the player. The >> 4 turns block coordinates into chunk
        // coordinates, negatives included.
        if (dimension == Nebula.Dimension.END)
            for (int cx = -2; cx <= 2; cx++) for (int cz = -2; cz <= 2; cz++) expandEndIsland(player.serverLevel(), (player.blockPosition().getX() >> 4) + cx, (player.blockPosition().getZ() >> 4) + cz);
    }

    // Full-height translucent wall segments on a field's border near the player; opened for an authorized war participant.
    private static void walls(ServerPlayer player, Nebula.Dimension dimension) {
        // Segment state and the blocks it writes are shared by every player, so the last player to
        // pass decides whether a segment is open.
        ServerLevel level = player.serverLevel();
        int px = player.blockPosition().getX(), pz = player.blockPosition().getZ();
        for (Nebula nebula : NebulaManager.all(player.getServer())) {
            Nebula.Headquarters hq = nebula.headquarters(dimension);
            if (hq == null) continue;
            // edge is the distance to the border square measured as the larger axis offset, the
            // same measure plotAt uses.
            int dx = px - hq.x(), dz = pz - hq.z(), edge = Math.max(Math.abs(dx), Math.abs(dz));
            // Only players within 24 blocks of a border, inside or outside, touch walls.
            if (edge < FIELD_RADIUS - 24 || edge > FIELD_RADIUS + 24) continue;
            boolean alongX = Math.abs(dx) >= Math.abs(dz);
            // The wall plane sits one block outside the field that plotAt tests, at offset 301 on
            // the player's side.
            int fixed = alongX ? hq.x() + (dx >= 0 ? FIELD_RADIUS + 1 : -FIELD_RADIUS - 1) : hq.z() + (dz >= 0 ? FIELD_RADIUS + 1 : -FIELD_RADIUS - 1);
            // start is the player's position along the wall, rounded down to a multiple of 32.
            // center is the headquarters coordinate along that same axis.
            int start = Math.floorDiv(alongX ? pz : px, SEGMENT) * SEGMENT, center = alongX ? hq.z() : hq.x();
            // The key identifies one 32-block piece of one side of one Nebula's field in one
            // dimension.
            String key = dimension + "|" + nebula.id() + "|" + alongX + "|" + fixed + "|" + start;
            boolean open = NebulaWarManager.canEnterEnemyHeadquarters(player, nebula, dimension);
            // If the key is already in the wanted set, the segment already has this state and
            // nothing is written.
            if (!(open ? OPENED_WALLS : BUILT_WALLS).add(key)) continue;
            (open ? BUILT_WALLS : OPENED_WALLS).remove(key);
            // Clamps the segment to the border span from center-301 to center+301 inclusive, so
            // the walls meet at the corners. With center 0 and start 288, it writes 288 to 301.
            for (int along = Math.max(start, center - FIELD_RADIUS - 1); along < Math.min(start + SEGMENT, center + FIELD_RADIUS + 2); along++)
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    BlockPos pos = alongX ? new BlockPos(fixed, y, along) : new BlockPos(along, y, fixed);
                    // Building fills only air and opening removes only this glass, so other blocks
                    // in the plane are never overwritten. Flag 2 sends the change to clients
                    // without neighbour updates.
                    if (open ? level.getBlockState(pos).is(Blocks.LIGHT_BLUE_STAINED_GLASS) : level.getBlockState(pos).isAir())
                        level.setBlock(pos, (open ? Blocks.AIR : Blocks.LIGHT_BLUE_STAINED_GLASS).defaultBlockState(), 2);
                }
        }
    }

    /** Fills one Nebula-End chunk with End-stone territory within ~360 blocks of a headquarters, once per chunk. */
    public static void expandEndIsland(ServerLevel level, int chunkX, int chunkZ) {
        // Keeps End headquarters within 372 blocks of the chunk centre. The extra 12 covers the
        // chunk's half-diagonal of about 11.3, so no column within 360 is missed.
        List<Nebula.Headquarters> near = NebulaManager.all(level.getServer()).stream().map(n -> n.headquarters(Nebula.Dimension.END))
                .filter(hq -> hq != null && Math.hypot((chunkX << 4) + 8 - hq.x(), (chunkZ << 4) + 8 - hq.z()) <= ISLAND_RADIUS + 12).toList();
        // The distance test comes first, so only chunks near an island are marked.
        // markEndIslandChunk returning false stops a chunk that was already processed, which is
        // what makes the fill once per chunk.
        if (near.isEmpty() || !NebulaManager.data(level.getServer()).markEndIslandChunk(chunkX, chunkZ)) return;
        for (int x = chunkX << 4; x < (chunkX << 4) + 16; x++)
            for (int z = chunkZ << 4; z < (chunkZ << 4) + 16; z++) {
                // Effectively final copies for the lambda below.
                int bx = x, bz = z;
                // Each column is filled only when it lies within 360 blocks of some nearby
                // headquarters.
                if (near.stream().noneMatch(hq -> Math.hypot(bx - hq.x(), bz - hq.z()) <= ISLAND_RADIUS)) continue;
                // Lays a four-block layer at y 60 to 63, replacing only air.
                for (int y = 60; y < 64; y++) if (level.getBlockState(new BlockPos(x, y, z)).isAir()) level.setBlock(new BlockPos(x, y, z), Blocks.END_STONE.defaultBlockState(), 2);
            }
    }
}
