/*
 * Draws a short-lived lightning bolt between two points as a chain of debug cylinders, sent only
 * to players near either end. drawBolt first collects the viewers, then builds a jagged polyline
 * by repeated midpoint displacement and draws each of its segments. It then tries up to two random
 * side branches, built the same way with fewer passes. Each segment becomes one DisplayDebug
 * packet, written to every viewer. All randomness comes from one shared static Random.
 */
package co.fennoro.starkymods.interactions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.matrix.Matrix4dUtil;
import com.hypixel.hytale.protocol.DebugShape;
import com.hypixel.hytale.protocol.packets.player.DisplayDebug;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class MjolnirBoltRenderer {
    private static final Vector3f BOLT_COLOR = new Vector3f(0.75f, 0.85f, 1.0f);
    private static final double BOLT_THICKNESS = 0.1d;
    private static final float BOLT_OPACITY = 1.0f;
    private static final int BOLT_FLAGS = 2;
    /**
     * Each segment is extended by this much at both ends, so neighbouring cylinders overlap and
     * leave no gap at the bends.
     */
    private static final double SEGMENT_OVERLAP = 0.05d;
    private static final float BOLT_LIFE_SECONDS = 0.22f;
    /**
     * Each pass inserts a midpoint into every segment, so the point count goes 2, 3, 5, 9, 17,
     * giving 16 segments after 4 passes.
     */
    private static final int SUBDIVISION_PASSES = 4;
    /**
     * The maximum offset starts at this fraction of the bolt length and halves each pass; for a
     * 10-unit bolt it is 1.4, then 0.7, 0.35 and 0.175.
     */
    private static final double DISPLACEMENT_RATIO = 0.14d;
    private static final int MAX_BRANCHES = 2;
    /**
     * A branch attempt is skipped when nextDouble exceeds this value, so each of the two attempts
     * proceeds with a probability of about 0.55.
     */
    private static final double BRANCH_CHANCE = 0.55d;
    /**
     * The actual branch length is this ratio times a factor in [0.6, 1.2), which gives between
     * 0.228 and 0.456 of the bolt length.
     */
    private static final double BRANCH_LENGTH_RATIO = 0.38d;
    /**
     * Two passes give a five-point branch.
     */
    private static final int BRANCH_SUBDIVISION_PASSES = 2;
    private static final double VIEW_DISTANCE = 72.0d;
    /**
     * Kept squared so the viewer check can compare distanceSquared values without taking a square
     * root.
     */
    private static final double VIEW_DISTANCE_SQ = VIEW_DISTANCE * VIEW_DISTANCE;
    private static final Random RANDOM = new Random();

    private MjolnirBoltRenderer() {
    }

    public static void drawBolt(Store<EntityStore> store, World world, Vector3d start, Vector3d end) {
        if (store == null || world == null || start == null || end == null) {
            return;
        }

        // Returning early when nobody is in range skips all of the geometry work.
        List<PlayerRef> viewers = collectNearbyViewers(store, world, start, end);
        if (viewers.isEmpty()) {
            return;
        }

        List<Vector3d> path = buildJaggedPath(start, end, SUBDIVISION_PASSES, DISPLACEMENT_RATIO);
        drawPath(viewers, path);
        // Branch length is based on the straight start-to-end distance, not on the jagged path
        // length.
        drawBranches(viewers, path, start.distance(end));
    }

    private static List<Vector3d> buildJaggedPath(
            Vector3d start,
            Vector3d end,
            int passes,
            double displacementRatio
    ) {
        List<Vector3d> points = new ArrayList<>();
        // The endpoints are copied, so the caller's vectors are never changed; midpoints are
        // always new vectors.
        points.add(new Vector3d(start));
        points.add(new Vector3d(end));

        double displacement = start.distance(end) * displacementRatio;
        for (int pass = 0; pass < passes; pass++) {
            // A list of n points becomes exactly 2n - 1 points, so the capacity is sized for that.
            List<Vector3d> next = new ArrayList<>(points.size() * 2 - 1);
            for (int i = 0; i < points.size() - 1; i++) {
                Vector3d a = points.get(i);
                Vector3d b = points.get(i + 1);
                next.add(a);

                Vector3d midpoint = new Vector3d(a).add(b).mul(0.5d);
                Vector3d offset = randomPerpendicular(new Vector3d(b).sub(a));
                if (offset != null) {
                    // The random factor lies in [-1, 1), so a midpoint moves by at most the
                    // current displacement in the chosen direction.
                    double amount = ((RANDOM.nextDouble() * 2.0d) - 1.0d) * displacement;
                    midpoint.add(offset.mul(amount));
                }
                next.add(midpoint);
            }
            // The inner loop adds only the start of each segment, so the final point is appended
            // once here.
            next.add(points.get(points.size() - 1));
            points = next;
            displacement *= 0.5d;
        }

        return points;
    }

    /**
     * Returns a random unit vector perpendicular to direction, or null when the direction is near
     * zero. It crosses the direction with the world Y axis, or with X when the direction is within
     * about 26 degrees of vertical, to get one perpendicular. It then crosses again to get the
     * second and mixes the two by a random angle.
     */
    private static Vector3d randomPerpendicular(Vector3d direction) {
        double length = direction.length();
        if (length < 1.0e-6d) {
            return null;
        }

        Vector3d forward = new Vector3d(direction).div(length);
        Vector3d seed = Math.abs(forward.y) < 0.9d ? new Vector3d(0.0d, 1.0d, 0.0d) : new Vector3d(1.0d, 0.0d, 0.0d);
        Vector3d perpendicularA = new Vector3d(forward).cross(seed);
        double perpendicularALength = perpendicularA.length();
        if (perpendicularALength < 1.0e-6d) {
            return null;
        }
        perpendicularA.div(perpendicularALength);

        Vector3d perpendicularB = new Vector3d(forward).cross(perpendicularA);
        double perpendicularBLength = perpendicularB.length();
        if (perpendicularBLength < 1.0e-6d) {
            return perpendicularA;
        }
        perpendicularB.div(perpendicularBLength);

        double angle = RANDOM.nextDouble() * Math.PI * 2.0d;
        // cos·A + sin·B with orthonormal A and B is itself a unit vector, at a random angle around
        // the direction.
        return perpendicularA.mul(Math.cos(angle)).add(perpendicularB.mul(Math.sin(angle)));
    }

    private static void drawBranches(List<PlayerRef> viewers, List<Vector3d> path, double boltLength) {
        // Fewer than four points leaves no useful interior point to branch from.
        if (path.size() < 4) {
            return;
        }

        for (int branch = 0; branch < MAX_BRANCHES; branch++) {
            if (RANDOM.nextDouble() > BRANCH_CHANCE) {
                continue;
            }

            // This picks an interior index from 1 to size - 2. With 17 points, nextInt(15) gives 0
            // to 14, so the index runs from 1 to 15 and both neighbours always exist.
            int index = 1 + RANDOM.nextInt(Math.max(1, path.size() - 2));
            Vector3d origin = path.get(index);
            // The local tangent runs from the previous point to the next one, which smooths out
            // the jag at the origin point.
            Vector3d along = new Vector3d(path.get(Math.min(index + 1, path.size() - 1)))
                    .sub(path.get(Math.max(index - 1, 0)));
            if (along.length() < 1.0e-6d) {
                continue;
            }
            along.normalize();

            Vector3d sideways = randomPerpendicular(along);
            if (sideways == null) {
                continue;
            }

            // Blends 0.55 along the bolt with 0.85 sideways, so the branch leans outward while
            // still trending forward, at roughly 57 degrees off the tangent.
            Vector3d direction = new Vector3d(along).mul(0.55d).add(sideways.mul(0.85d));
            if (direction.length() < 1.0e-6d) {
                continue;
            }
            direction.normalize();

            double length = boltLength * BRANCH_LENGTH_RATIO * (0.6d + (RANDOM.nextDouble() * 0.6d));
            Vector3d tip = new Vector3d(origin).add(direction.mul(length));
            List<Vector3d> branchPath = buildJaggedPath(
                    origin,
                    tip,
                    BRANCH_SUBDIVISION_PASSES,
                    DISPLACEMENT_RATIO * 1.6d
            );
            drawPath(viewers, branchPath);
        }
    }

    private static void drawPath(List<PlayerRef> viewers, List<Vector3d> path) {
        // n points produce n - 1 segments, and each segment is a separate packet.
        for (int i = 0; i < path.size() - 1; i++) {
            drawSegment(viewers, path.get(i), path.get(i + 1), BOLT_COLOR, BOLT_THICKNESS, BOLT_OPACITY);
        }
    }

    /**
     * Builds a transform that places a unit cylinder between from and to. It translates to the
     * start, turns about Y to the segment's heading and tilts about X away from vertical. It then
     * shifts by half the length along the local Y axis and scales Y to the length and X and Z to
     * the thickness.
     */
    private static void drawSegment(
            List<PlayerRef> viewers,
            Vector3d from,
            Vector3d to,
            Vector3f color,
            double thickness,
            float opacity
    ) {
        double dirX = to.x - from.x;
        double dirY = to.y - from.y;
        double dirZ = to.z - from.z;
        double length = Math.sqrt(dirX * dirX + dirY * dirY + dirZ * dirZ);
        // Segments shorter than 0.001 are skipped, which also avoids dividing by a near-zero
        // length.
        if (length < 0.001d) {
            return;
        }

        double unitX = dirX / length;
        double unitY = dirY / length;
        double unitZ = dirZ / length;

        double startX = from.x - unitX * SEGMENT_OVERLAP;
        double startY = from.y - unitY * SEGMENT_OVERLAP;
        double startZ = from.z - unitZ * SEGMENT_OVERLAP;
        // The overlap on both ends adds 0.1 to every drawn segment.
        length += SEGMENT_OVERLAP * 2.0d;

        Matrix4d matrix = new Matrix4d();
        matrix.identity();
        matrix.translate(startX, startY, startZ);

        // Heading in the XZ plane; for a straight-up segment, atan2(0, 0) is 0, and the later tilt
        // of 0 leaves the cylinder vertical.
        double angleY = Math.atan2(dirZ, dirX);
        matrix.rotate(-(angleY + Math.PI / 2.0d), 0.0d, 1.0d, 0.0d);

        // Tilt from vertical: 0 points up, π/2 is horizontal and π points down.
        double angleX = Math.atan2(Math.sqrt(dirX * dirX + dirZ * dirZ), dirY);
        matrix.rotate(-angleX, 1.0d, 0.0d, 0.0d);

        matrix.translate(0.0d, length / 2.0d, 0.0d);
        matrix.scale(thickness, length, thickness);

        // One packet is built per segment and the same instance is written to every viewer.
        DisplayDebug packet = new DisplayDebug(
                DebugShape.Cylinder,
                Matrix4dUtil.asFloatData(matrix),
                color,
                BOLT_LIFE_SECONDS,
                (byte) BOLT_FLAGS,
                null,
                opacity
        );

        for (PlayerRef viewer : viewers) {
            try {
                // A failed write to one viewer is ignored, so the remaining viewers still receive
                // the segment.
                viewer.getPacketHandler().write(packet);
            } catch (RuntimeException ignored) {
            }
        }
    }

    /**
     * Includes a player when either endpoint lies within VIEW_DISTANCE. The middle of the bolt is
     * not checked, so for a 200-unit bolt a player standing 100 units from each end is left out.
     */
    private static List<PlayerRef> collectNearbyViewers(
            Store<EntityStore> store,
            World world,
            Vector3d start,
            Vector3d end
    ) {
        List<PlayerRef> viewers = new ArrayList<>();
        Collection<PlayerRef> playerRefs = world.getPlayerRefs();
        if (playerRefs == null) {
            return viewers;
        }

        for (PlayerRef playerRef : playerRefs) {
            if (playerRef == null) {
                continue;
            }
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                continue;
            }

            TransformComponent transform = store.getComponent(
                    ref,
                    EntityModule.get().getTransformComponentType()
            );
            // A player whose transform or position cannot be read is included regardless of
            // distance.
            if (transform == null || transform.getPosition() == null) {
                viewers.add(playerRef);
                continue;
            }

            Vector3d position = new Vector3d(transform.getPosition());
            if (position.distanceSquared(start) <= VIEW_DISTANCE_SQ
                    || position.distanceSquared(end) <= VIEW_DISTANCE_SQ) {
                viewers.add(playerRef);
            }
        }

        return viewers;
    }
}
