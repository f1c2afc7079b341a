/*
 * Builds a head's procedural face and hair geometry and writes the vertices straight into a
 * VertexConsumer under the current PoseStack transform. render draws a bulging cheek patch, then
 * optionally the eye whites and pupils, then the eyelid overlays. These layers sit at small, fixed
 * depth steps in front of the z = -4 face plane, so later layers lie further out along -z.
 * renderHairRig draws a static hair shell and four rows of swinging strands, and each strand's
 * rotation is scaled down until it stays outside the head. Positions are given in sixteenths and
 * texture coordinates in 64ths, and the vertex helpers convert both.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;

import org.joml.AxisAngle4f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.facial.EyeLids;
import pro.lordara.lovsplayer.npc.CheekData;
import pro.lordara.lovsplayer.npc.HeadDynamicsData;

public final class SharedHeadRig {
    /**
     * Bounds of the hair shell box in sixteenths: x and z run from -4.5 to 4.5, and y runs from
     * -8.5 at the top down to 0.5, since y grows downward here.
     */
    private static final float OUTER_MIN = -4.5f;
    private static final float OUTER_MAX = 4.5f;
    private static final float OUTER_TOP = -8.5f;
    private static final float OUTER_BOTTOM = 0.5f;

    /**
     * Emits in a fixed order of cheek, gaze, then eyelids, so the lid quads at z -4.1 are written
     * after the eye whites (-4.04) and pupils (-4.06) that they cover.
     */
    public static void render(PoseStack pose, VertexConsumer buffer, int light,
                              HeadFrame f, HeadDynamicsData dynamics, float partial,
                              boolean renderGaze, boolean renderEyelids) {
        // The sign of f.cheek picks which cheek's data is used, and its size sets how strong the
        // bulge is.
        renderCheek(pose, buffer, light, f.cheek, dynamics);
        if (renderGaze) renderGaze(pose, buffer, light, f, dynamics, partial);
        if (renderEyelids) renderEyelidRig(pose, buffer, light, f, dynamics, partial);
    }

    private static void renderCheek(PoseStack p, VertexConsumer b, int light, float side,
                                    HeadDynamicsData d) {
        // A side of zero or above reads the data for +1.
        CheekData cheek = d.cheek(side < 0 ? -1 : 1);
        float top = cheek.top(d), bottom = cheek.bottom(d);
        // Nothing is drawn when the cheek is disabled, when the bulge amount is under 0.001, or
        // when the patch is less than 0.15 tall.
        if (!cheek.enabled || Math.abs(side) < 0.001F || bottom - top < 0.15F) return;
        // The half width is capped so the outer edge, x + hw, never passes 3.95. For example,
        // width 3 at x 2.5 gives min(1.5, 1.45) = 1.45.
        float hw = Math.min(cheek.width / 2, 3.95F - cheek.x), hh = (bottom - top) / 2;
        // top and bottom are shifted by -8 into model y. The texture v at the vertex call adds 16
        // back, so v runs from 8 + top to 8 + bottom.
        float y = (top + bottom) / 2 - 8, cx = Math.signum(side) * cheek.x;
        // amount is |side| capped at 1. The patch is a 24 by 24 grid of cells, with u and v each
        // running from -1 to 1 across the ellipse's bounding box.
        float amount = Math.min(1, Math.abs(side)), n = 24;
        for (int yy = 0; yy < n; yy++) for (int xx = 0; xx < n; xx++) {
            // These corners, in this order, emit each grid cell as one four-vertex quad.
            int[][] c = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
            for (int[] v : c) {
                float u = -1 + 2f * (xx + v[0]) / n, vv = -1 + 2f * (yy + v[1]) / n;
                Vector3f q = cheekPoint(d, cheek, cx, y, hw, hh, u, vv, amount);
                // The tangents come from central differences with ±0.001 steps in u and v, taken
                // on the displaced surface so that the lighting follows the bulge.
                Vector3f dx = cheekPoint(d, cheek, cx, y, hw, hh, u + .001F, vv, amount).sub(cheekPoint(d, cheek, cx, y, hw, hh, u - .001F, vv, amount));
                Vector3f dy = cheekPoint(d, cheek, cx, y, hw, hh, u, vv + .001F, amount).sub(cheekPoint(d, cheek, cx, y, hw, hh, u, vv - .001F, amount));
                // The order dy × dx makes the normal face outward. On a flat patch, dx = (b,0,0)
                // and dy = (0,a,0), and their cross product is (0,0,-ab), which normalizes to
                // (0,0,-1), like the other face quads.
                Vector3f nrm = dy.cross(dx).normalize();
                // The texture is sampled at the undisplaced grid position, so the skin stretches
                // over the bulge instead of sliding.
                vertex(b, p.last(), light, q.x, q.y, q.z, 12 + cx + u * hw, 16 + y + vv * hh, nrm.x, nrm.y, nrm.z);
            }
        }
    }
    /**
     * Maps a grid coordinate (u, v) in [-1,1]² to a point on the cheek surface, displaced by the
     * cheek's sideways, vertical and pull settings.
     */
    private static Vector3f cheekPoint(HeadDynamicsData d, CheekData c, float cx, float y,
                                       float hw, float hh, float u, float v, float amount) {
        float x = cx + u * hw, yy = y + v * hh;
        // The falloff is 1 at the centre and 0 on or outside the unit circle. For example, u = 0.5
        // and v = 0 with softness 2 gives 0.75² = 0.5625.
        float fall = (float) Math.pow(Math.max(0, 1 - u * u - v * v), Math.max(2, c.softness));
        float clearance = 1;
        // For each eye, the clearance fades the bulge near an eye rectangle that has been widened
        // by a 0.12 margin. The smaller of the two eye values is kept.
        for (int side : new int[]{-1, 1}) {
            float dx = Math.max(0, Math.abs(x - side * d.eyeSpacing) - d.eyeWidth / 2 - .12F);
            // yy + 8 returns to the 0..8 range in which eyeY is measured. The eye's vertical
            // centre is at eyeY + eyeHeight/2.
            float dy = Math.max(0, Math.abs(yy + 8 - d.eyeY - d.eyeHeight / 2) - d.eyeHeight / 2 - .12F);
            // Smoothstep over 0.65 units beyond the margin. A gap of 0.325 gives t = 0.5 and a
            // factor of 0.5, and gaps of 0.65 or more give 1.
            float t = Math.min(1, (float) Math.hypot(dx, dy) / .65F);
            clearance = Math.min(clearance, t * t * (3 - 2 * t));
        }
        fall *= clearance;
        // The sideways push always points away from the centre line, on the cheek's own side.
        float dx = Math.signum(cx) * amount * c.sideways * fall;
        // The vertical shift is clamped to ±40% of the half height. For example, hh = 1 and
        // vertical = 0.6 gives 0.4.
        float dy = amount * Math.min(hh * .4F, Math.max(-hh * .4F, c.vertical)) * fall;
        //A displaced point that would land on an eye stays flat on the face.
        if (d.overlapsEye(x + dx, yy + dy + 8, x + dx + .001F, yy + dy + 8 + .001F)) {
            fall = 0; dx = 0; dy = 0;
        }
        // The base depth of -4.0002 keeps the patch just in front of the face. The pull moves the
        // patch further out along -z, scaled by the falloff.
        return new Vector3f(x + dx, yy + dy, -4.0002F - amount * c.pull * fall);
    }

    /**
     * Draws the static hair shell first, then four strands per slice: front, back, left and right.
     * Each strand gets its own push/pop so that its rotation affects only its own quad.
     */
    public static void renderHairRig(PoseStack pose, VertexConsumer buffer, int light,
                                     HeadFrame f, HeadDynamicsData d, float partial) {
        // openY is where the shell ends and the strands begin. A hairAxisY of 0 gives -8.5, which
        // means no shell sides and full-length strands. A hairAxisY of 8 gives 0.5, which means a
        // full shell and strands with zero height.
        float openY = OUTER_TOP + 9 * d.hairAxisY / 8F;
        // split is the texture v boundary: the shell samples v from 8 to split, and the strands
        // sample from split to 16.
        float split = 8 + d.hairAxisY;
        PoseStack.Pose last = pose.last();
        shellSides(buffer, last, light, OUTER_TOP, openY, 8, split);
        topFace(buffer, last, light);
        bottomFace(buffer, last, light);
        // The entity id offsets the phase so that heads don't swing in sync. The time advances by
        // 0.11 radians per tick.
        float time = (f.tickCount + partial + f.id * 11F) * .11F;
        // Horizontal speed is scaled by 8 and capped at 1. For example, a speed of 0.0625 gives a
        // drive of 0.5.
        float drive = Math.min(1, (float) f.horizontalSpeed * 8);
        int bones = d.hairBones;
        //Scratch rotations and vector reused by every strand; each transform is popped before the next one.
        Quaternionf r = new Quaternionf(), axisR = new Quaternionf();
        Vector3f rv = new Vector3f();
        // Slice i covers the fraction a..b of each side face. With 4 bones and i = 1, a is 0.25
        // and b is 0.5, so x runs from -2.25 to 0.
        for (int i = 0; i < bones; i++) {
            float a = (float) i / bones, b = (i + 1F) / bones;
            float dynamicSwing = f.hair;
            // Each face uses a different phase offset (0, 1.9, 3.6 and 5.2), so the four faces
            // don't move together.
            float yaw = strandAngle(d,time,drive,i,0) + dynamicSwing;
            float ax = mix(OUTER_MIN,OUTER_MAX,a), bx = mix(OUTER_MIN,OUTER_MAX,b), ay = OUTER_BOTTOM;
            float au=mix(40,48,a), bu=mix(40,48,b);
            pose.pushPose();
            // The front strand swings about the x axis through its top edge. The angle is negated
            // because rotating a hanging point about x by a negative angle moves it toward -z, so
            // a positive yaw swings the strand outward, just as a positive pitch does for the back
            // strand.
            safeStrand(pose,f,(ax+bx)*.5F,openY,OUTER_MIN,-yaw,true,ax,bx,r,axisR,rv);
            hairQuad(buffer,pose.last(),light,ax,openY,OUTER_MIN,bx,openY,OUTER_MIN,bx,ay,OUTER_MIN,ax,ay,OUTER_MIN,au,split,bu,16,0,0,-1);
            pose.popPose();
            float pitch = strandAngle(d,time,drive,i,1.9F) - dynamicSwing;
            pose.pushPose();
            safeStrand(pose,f,(ax+bx)*.5F,openY,OUTER_MAX,pitch,true,ax,bx,r,axisR,rv);
            hairQuad(buffer,pose.last(),light,bx,openY,OUTER_MAX,ax,openY,OUTER_MAX,ax,ay,OUTER_MAX,bx,ay,OUTER_MAX,mix(56,64,1-b),split,mix(56,64,1-a),16,0,0,1);
            pose.popPose();
            float az = mix(OUTER_MIN,OUTER_MAX,a), bz = mix(OUTER_MIN,OUTER_MAX,b);
            float roll = strandAngle(d,time,drive,i,3.6F)*.68F + dynamicSwing;
            // The side strands swing about the z axis. A positive angle moves a hanging point
            // toward -x, so the left strand takes roll as it is, and the right strand takes
            // -roll2.
            pose.pushPose(); safeStrand(pose,f,OUTER_MIN,openY,(az+bz)*.5F,roll,false,az,bz,r,axisR,rv);
            hairQuad(buffer,pose.last(),light,OUTER_MIN,openY,bz,OUTER_MIN,openY,az,OUTER_MIN,ay,az,OUTER_MIN,ay,bz,mix(32,40,1-b),split,mix(32,40,1-a),16,-1,0,0); pose.popPose();
            float roll2 = strandAngle(d,time,drive,i,5.2F)*.68F - dynamicSwing;
            pose.pushPose(); safeStrand(pose,f,OUTER_MAX,openY,(az+bz)*.5F,-roll2,false,az,bz,r,axisR,rv);
            hairQuad(buffer,pose.last(),light,OUTER_MAX,openY,az,OUTER_MAX,openY,bz,OUTER_MAX,ay,bz,OUTER_MAX,ay,az,mix(48,56,a),split,mix(48,56,b),16,1,0,0); pose.popPose();
        }
    }

    /**
     * Finds the largest gain in [0,1] that keeps the strand outside the head. Full gain is tried
     * first, then the closed-form estimate from directGain, then a 14-step bisection with a
     * resolution of 2^-14. The gain scales hairPitch, hairRoll and the strand angle together.
     */
    private static void safeStrand(PoseStack pose, HeadFrame frame, float x, float y, float z,
                                   float angle, boolean aboutX, float low, float high,
                                   Quaternionf rotation, Quaternionf axis, Vector3f vector) {
        float gain = 1;
        if (!strandClear(frame,x,y,z,angle,aboutX,low,high,gain,rotation,axis,vector)) {
            gain = directGain(frame,x,y,z,angle,aboutX,low,high,rotation,axis,vector);
            if (gain < 0) {
                float left = 0, right = 1;
                for (int i = 0; i < 14; i++) {
                    float mid = (left + right) * .5F;
                    if (strandClear(frame,x,y,z,angle,aboutX,low,high,mid,rotation,axis,vector)) left = mid;
                    else right = mid;
                }
                // left starts at 0 and only rises to midpoints that have been tested clear, so the
                // result is the best clear gain found.
                gain = left;
            }
        }
        // Rotates about the strand's top pivot: translate there, rotate, then translate back, in
        // units of 1/16.
        pose.translate(x / 16, y / 16, z / 16);
        pose.mulPose(strandRotation(frame,angle,aboutX,gain,rotation,axis));
        pose.translate(-x / 16, -y / 16, -z / 16);
    }
    /**
     * Gives a clear gain in steps of 1/16384, or -1 to make the caller fall back to bisection.
     */
    private static float directGain(HeadFrame frame, float x, float y, float z,
                                    float angle, boolean aboutX, float low, float high,
                                    Quaternionf rotation, Quaternionf axis, Vector3f vector) {
        // With a nonzero hairRoll, a front or back strand no longer turns about a single axis, so
        // the single-angle estimate does not apply.
        if (aboutX && frame.hairRoll != 0) return -1;
        // total is positive when the combined angle swings the strand into the head. The side sign
        // maps inward onto positive for both faces.
        float total = aboutX ? -Math.signum(z) * (frame.hairPitch + angle) : Math.signum(x) * (frame.hairRoll + angle);
        float drop = OUTER_BOTTOM - y;
        // An outward or zero swing, or a strand with no drop below the pivot, has no estimate
        // here.
        if (total <= 0 || drop <= 0) return -1;
        // This is the gain at which the bottom edge, drop below the pivot, moves inward by
        // asin(0.42000008 / drop). For example, drop 9 and total 10° gives 2.675° / 10° = 0.2675,
        // which is step 4382. Math.min keeps asin defined when drop is small.
        double safe = Math.asin(Math.min(1, 0.42000008F / drop)) / Math.toRadians(total);
        int quantized = Math.clamp((int)Math.floor(safe * 16384), 0, 16383);
        //Nudge the estimate to the last clear step, giving up after four probes.
        for(int guard=0;guard<4;guard++) {
            if(!strandClear(frame,x,y,z,angle,aboutX,low,high,quantized/16384F,rotation,axis,vector)) {
                if(quantized==0) return -1; quantized--;
            } else if(quantized<16383 && strandClear(frame,x,y,z,angle,aboutX,low,high,(quantized+1)/16384F,rotation,axis,vector)) quantized++;
            else return quantized/16384F;
        }
        // The estimate was still moving after four probes.
        return -1;
    }
    /**
     * Returns the scratch quaternion rotation itself. The next call overwrites it, so callers must
     * use the result before calling again.
     */
    private static Quaternionf strandRotation(HeadFrame frame, float angle, boolean aboutX,
                                              float gain, Quaternionf rotation, Quaternionf axis) {
        return rotation.rotationXYZ((float) Math.toRadians(frame.hairPitch*gain),0,(float) Math.toRadians(frame.hairRoll*gain))
                .mul(axis.rotationAxis((float) Math.toRadians(angle*gain),aboutX?1:0,0,aboutX?0:1));
    }
    /**
     * A strand is clear when all four corners stay finite and at least 4.08 out from the centre on
     * the strand's own side, measured along z for front and back strands and along x for side
     * strands. The corners are the two span ends, low and high, at the top y and at OUTER_BOTTOM,
     * each rotated about the pivot.
     */
    private static boolean strandClear(HeadFrame frame, float x, float y, float z,
                                       float angle, boolean aboutX, float low, float high,
                                       float gain, Quaternionf rotation, Quaternionf axis, Vector3f vector) {
        Quaternionf r = strandRotation(frame,angle,aboutX,gain,rotation,axis);
        float side = Math.signum(aboutX ? z : x);
        for (int u = 0; u < 2; u++) for (int v = 0; v < 2; v++) {
            float s = u == 0 ? low : high, d = v == 0 ? y : OUTER_BOTTOM;
            // vector is shared scratch. It is overwritten for each corner and read right away.
            Vector3f q = vector.set(aboutX ? s : x, d, aboutX ? z : s).sub(x, y, z).rotate(r).add(x, y, z);
            if (!Float.isFinite(q.x) || side * (aboutX ? q.z : q.x) < 4.08F) return false;
        }
        return true;
    }

    /**
     * The idle sway has amplitude 0.18·hairMotion. The inertial sway, at 1.73 times the frequency,
     * scales with drive up to 0.45·hairMotion. With hairMotion 10 and drive 1, these give ±1.8 and
     * ±4.5 degrees around hairAngle. The index·0.73 term staggers neighbouring strands.
     */
    private static float strandAngle(HeadDynamicsData d, float time, float drive, int index, float offset) {
        float phase = time + offset + index * .73F;
        float idle = (float) Math.sin(phase) * d.hairMotion * .18F;
        float inertial = (float) Math.sin(phase * 1.73F) * drive * d.hairMotion * .45F;
        return d.hairAngle + idle + inertial;
    }
    /**
     * Rotates the pose about a pivot given in sixteenths. The angle is in degrees about the given
     * axis.
     */
    private static void rotateAt(PoseStack pose, float px, float py, float pz, float deg,
                                 float ax, float ay, float az) {
        pose.translate(px / 16, py / 16, pz / 16);
        pose.mulPose(new Quaternionf(new AxisAngle4f((float) Math.toRadians(deg), ax, ay, az)));
        pose.translate(-px / 16, -py / 16, -pz / 16);
    }
    /**
     * Linear interpolation: t = 0 gives a, and t = 1 gives b.
     */
    private static float mix(float a, float b, float t) { return a + (b - a) * t; }

    private static void renderEyelidRig(PoseStack pose, VertexConsumer buffer, int light,
                                        HeadFrame f, HeadDynamicsData d, float partial) {
        float lidClosed = f.blink;
        if (!d.blinkEnabled) lidClosed = 0; //Blinking disabled: lids stay open.
        float eyeTop = -8F + d.eyeY;
        float eyeBottom = Math.max(8, 8 + d.eyeY - d.eyeHeight);
        for (int side : new int[]{-1, 1}) {
            // Side > 0 reads winkLeft. The same mapping is used in the pupil glow pass, so the
            // lids and the glow clip agree.
            float wink = side > 0 ? f.winkLeft : f.winkRight;
            // When a face rig is present, its per-eye closure replaces the blink value.
            float rigClosed = f.face == null ? lidClosed : (side > 0 ? f.face.left : f.face.right);
            float closed = Math.max(rigClosed, wink);
            // An open eye with no lid shaping draws nothing.
            if(closed<=.001F && f.lidSlope==0 && f.lidCurve==0 && f.lowerLid==0) continue;
            float cx = side * d.eyeSpacing, left = cx - d.eyeWidth * .5F, right = cx + d.eyeWidth * .5F;
            float u0 = 12 + left;
            // Flat lids need one quad. Shaped lids use 8 slices, whose edges fall on the
            // breakpoints that visibleLidY interpolates.
            int slices = f.lidSlope==0 && f.lidCurve==0 && f.lowerLid==0 ? 1 : 8;
            for (int j = 0; j < slices; j++) {
                float a = -1 + 2f * j / slices, c = -1 + 2f * (j + 1) / slices;
                float x0 = cx + a * d.eyeWidth / 2, x1 = cx + c * d.eyeWidth / 2;
                // EyeLids values are fractions of the eye height measured from eyeTop, and a and c
                // are slice edges in [-1,1].
                float upper0 = EyeLids.upper(closed,f.lidSlope,f.lidCurve,side,a), upper1 = EyeLids.upper(closed,f.lidSlope,f.lidCurve,side,c);
                // The lower edge is kept at or below the upper edge, so the two lid quads never
                // overlap or turn inside out.
                float lowerA = Math.max(upper0,EyeLids.lower(closed,f.lowerLid,a)), lowerC = Math.max(upper1,EyeLids.lower(closed,f.lowerLid,c));
                if(upper0+upper1>1E-4F) quad(buffer, pose.last(), light, x0, eyeTop, -4.1F,
                        x1, eyeTop, -4.1F, x1, eyeTop + d.eyeHeight * upper1, -4.1F,
                        x0, eyeTop + d.eyeHeight * upper0, -4.1F,
                        d.eyelidU, d.eyelidV, d.eyelidU + .5F, d.eyelidV + .5F, 0, 0, -1);
                // A sum near 2 means the lower lid has zero height at both slice edges.
                if(lowerA+lowerC<1.9999F) quad(buffer, pose.last(), light, x0, eyeTop + d.eyeHeight * lowerA, -4.1F,
                        x1, eyeTop + d.eyeHeight * lowerC, -4.1F, x1, eyeTop + d.eyeHeight, -4.1F,
                        x0, eyeTop + d.eyeHeight, -4.1F, d.eyelidU, d.eyelidV, d.eyelidU + .5F,
                        d.eyelidV + .5F, 0, 0, -1);
            }
        }
    }

    private static void renderGaze(PoseStack pose, VertexConsumer buffer, int light,
                                   HeadFrame f, HeadDynamicsData d, float partial) {
        renderGazePass(pose,buffer,light,f,d,partial,false,1F);
    }
    /**
     * The pupil-only pass is drawn with the given alpha and skipped when alpha is 0.001 or below.
     * The scene variant also ignores gazeEnabled.
     */
    public static void renderPupilGlow(PoseStack pose, VertexConsumer buffer, HeadFrame f,
                                       HeadDynamicsData d, float partial, float alpha) {
        if (alpha > .001F) renderGazePass(pose,buffer,15_728_880,f,d,partial,true,alpha);
    }
    public static void renderScenePupilGlow(PoseStack pose, VertexConsumer buffer, HeadFrame f,
                                            HeadDynamicsData d, float partial, float alpha) {
        if (alpha > .001F) renderGazePass(pose,buffer,15_728_880,f,d,partial,true,alpha,true);
    }
    private static void renderGazePass(PoseStack pose, VertexConsumer buffer, int light, HeadFrame f,
                                       HeadDynamicsData d, float partial,boolean pupilOnly,float alpha) {
        renderGazePass(pose,buffer,light,f,d,partial,pupilOnly,alpha,false);
    }
    /**
     * Draws each eye's white and its pupil. In pupilOnly mode, it draws only the part of the pupil
     * visible between the lids, as a tinted overlay.
     */
    private static void renderGazePass(PoseStack pose, VertexConsumer buffer, int light, HeadFrame f,
                                       HeadDynamicsData d, float partial,boolean pupilOnly,float alpha,
                                       boolean scenePass) {
        if (!d.gazeEnabled && !scenePass) return;
        // The base pupil size never exceeds the eye. The scale, clamped to the range 1..1.4,
        // enlarges it, again capped at the eye size.
        float minWidth = Math.min(d.eyeWidth,d.pupilWidth);
        float minHeight = Math.min(d.eyeHeight,d.pupilHeight);
        float scale = Mth.clamp(f.pupilScale,1,1.4F);
        float pw = Math.min(d.eyeWidth,minWidth*scale), ph = Math.min(d.eyeHeight,minHeight*scale);
        // The gaze offset is limited to the free travel. For example, an eye width of 2 and a
        // pupil width of 1.4 allow ±0.3.
        float gx = Mth.clamp(f.gazeX, -(d.eyeWidth-pw)/2, (d.eyeWidth-pw)/2);
        float gy = Mth.clamp(f.gazeY, -(d.eyeHeight-ph)/2, (d.eyeHeight-ph)/2);
        if (d.portraitEyes) { gx = 0; gy = 0; }
        // A face rig overrides both the clamp and portraitEyes, scaling its -1..1 values by the
        // free travel.
        if(f.face!=null) { gx=Mth.clamp(f.face.x,-1,1)*(d.eyeWidth-pw)/2; gy=Mth.clamp(f.face.y,-1,1)*(d.eyeHeight-ph)/2; }
        for (int side : new int[]{-1, 1}) {
            float cx = side * d.eyeSpacing, eyeTop = -8F + d.eyeY;
            float left = cx - d.eyeWidth / 2, right = cx + d.eyeWidth / 2;
            if(!pupilOnly) quad(buffer,pose.last(),light,left,eyeTop,-4.04F,right,eyeTop,-4.04F,right,eyeTop+d.eyeHeight,-4.04F,left,eyeTop+d.eyeHeight,-4.04F,d.eyeWhiteU,d.eyeWhiteV,d.eyeWhiteU+.5F,d.eyeWhiteV+.5F,0,0,-1);
            float px = cx - pw / 2 + gx, py = eyeTop + (d.eyeHeight - ph) / 2 + gy;
            // By default, the texture source is the pupil's rest area on the face texture, centred
            // in the eye. A per-eye pupil UV replaces it only when both of its parts are
            // non-negative.
            float u = 12 + cx - minWidth / 2, v = 8 + d.eyeY + (d.eyeHeight - minHeight) / 2;
            float pu = side < 0 ? d.pupilRightU : d.pupilLeftU;
            float pv = side < 0 ? d.pupilRightV : d.pupilLeftV;
            if (pu >= 0 && pv >= 0) { u = pu; v = pv; }
            //Geometry expands from the retained mask; it must not sample texels beyond that mask.
            float sourceW = pw / scale, sourceH = ph / scale;
            // Centres the sampled window inside the mask. For example, minWidth 1 and scale 1.4,
            // with pw capped at 1.2, give sourceW 0.857 and an offset of 0.071.
            u += (minWidth - sourceW)/2; v += (minHeight - sourceH)/2;
            if(pupilOnly) {
                // Closure is computed the same way as in renderEyelidRig, so the glow is clipped
                // to the lids that are actually drawn.
                float blink=Math.max(side>0?f.winkLeft:f.winkRight,f.face!=null?(side>0?f.face.left:f.face.right):(d.blinkEnabled?f.blink:0));
                // The alpha is scaled to 0..255 in the top byte, over white. For example, 0.5
                // gives 0x80FFFFFF.
                int a=Math.round(Mth.clamp(alpha,0,1)*255)<<24 | 0xFFFFFF;
                int slices=f.lidSlope==0 && f.lidCurve==0 && f.lowerLid==0 ? 1:8;
                for(int j=0;j<slices;j++) {
                    // The pupil's x range is intersected with this slice. An empty overlap is
                    // skipped.
                    float x0=Math.max(px,left+d.eyeWidth*j/slices), x1=Math.min(px+pw,left+d.eyeWidth*(j+1)/slices);
                    if(x1<=x0) continue;
                    float t0u=visibleLidY(x0,cx,eyeTop,blink,side,f,d,false), t1u=visibleLidY(x1,cx,eyeTop,blink,side,f,d,false);
                    float b0u=visibleLidY(x0,cx,eyeTop,blink,side,f,d,true), b1u=visibleLidY(x1,cx,eyeTop,blink,side,f,d,true);
                    // clipStart and clipEnd return the sub-range of the slice, as a 0..1
                    // parameter, where a linear value that goes from a to b is at or below 0. The
                    // three tests require the upper lid to be above the pupil's bottom, the lower
                    // lid to be below its top, and the lid opening to be non-empty. For example, a
                    // = 0.2 and b = -0.2 start at 0.5.
                    float s=Math.max(clipStart(t0u-py-ph,t1u-py-ph),Math.max(clipStart(py-b0u,py-b1u),clipStart(t0u-b0u,t1u-b1u)));
                    float e=Math.min(clipEnd(t0u-py-ph,t1u-py-ph),Math.min(clipEnd(py-b0u,py-b1u),clipEnd(t0u-b0u,t1u-b1u)));
                    // The slice ends and the lid heights are re-interpolated at the clipped
                    // parameters.
                    if(e<=s) continue; float oldX0=x0; x0=mix(oldX0,x1,s); x1=mix(oldX0,x1,e);
                    float t0=mix(t0u,t1u,s), t1=mix(t0u,t1u,e);
                    float b0=mix(b0u,b1u,s), b1=mix(b0u,b1u,e);
                    // The visible band is limited to the pupil's own rows, and its bottom is never
                    // above its top.
                    float atop0=Mth.clamp(t0,py,py+ph), atop1=Mth.clamp(t1,py,py+ph);
                    float abot0=Math.max(atop0,Math.min(py+ph,b0)), abot1=Math.max(atop1,Math.min(py+ph,b1));
                    if(abot0-atop0+abot1-atop1<1E-5F) continue;
                    // Texture u and v map proportionally into the source window, so clipping trims
                    // the pupil without stretching it.
                    float tu0=u+sourceW*(x0-px)/pw, tu1=u+sourceW*(x1-px)/pw;
                    vertex(buffer,pose.last(),light,x0,atop0,-4.065F,tu0,v+(atop0-py)/ph*sourceH,0,0,-1,a); vertex(buffer,pose.last(),light,x1,atop1,-4.065F,tu1,v+(atop1-py)/ph*sourceH,0,0,-1,a);
                    vertex(buffer,pose.last(),light,x1,abot1,-4.065F,tu1,v+(abot1-py)/ph*sourceH,0,0,-1,a); vertex(buffer,pose.last(),light,x0,abot0,-4.065F,tu0,v+(abot0-py)/ph*sourceH,0,0,-1,a);
                }
                // The pupil-only pass never draws the full pupil quad.
                continue;
            }
            quad(buffer, pose.last(), light, px, py, -4.06F, px+pw, py, -4.06F,
                 px+pw, py+ph, -4.06F, px, py+ph, -4.06F,
                 u, v, u+sourceW, v+sourceH, 0, 0, -1);
        }
    }

    /**
     * Draws the four shell walls between y0 and y1. The band of texture u from 32 to 64 is split
     * into four faces, and the walls are skipped when they are less than 0.001 tall.
     */
    private static void shellSides(VertexConsumer b, PoseStack.Pose p, int light,
                                   float y0, float y1, float v0, float v1) {
        if (y1 - y0 < .001F) return;
        hairQuad(b,p,light,OUTER_MIN,y0,OUTER_MIN,OUTER_MAX,y0,OUTER_MIN,OUTER_MAX,y1,OUTER_MIN,OUTER_MIN,y1,OUTER_MIN,40,v0,48,v1,0,0,-1);
        hairQuad(b,p,light,OUTER_MAX,y0,OUTER_MAX,OUTER_MIN,y0,OUTER_MAX,OUTER_MIN,y1,OUTER_MAX,OUTER_MAX,y1,OUTER_MAX,56,v0,64,v1,0,0,1);
        hairQuad(b,p,light,OUTER_MIN,y0,OUTER_MAX,OUTER_MIN,y0,OUTER_MIN,OUTER_MIN,y1,OUTER_MIN,OUTER_MIN,y1,OUTER_MAX,32,v0,40,v1,-1,0,0);
        hairQuad(b,p,light,OUTER_MAX,y0,OUTER_MIN,OUTER_MAX,y0,OUTER_MAX,OUTER_MAX,y1,OUTER_MAX,OUTER_MAX,y1,OUTER_MIN,48,v0,56,v1,1,0,0);
    }
    /**
     * The y = -8.5 cap. Its normal is -y because y grows downward here.
     */
    private static void topFace(VertexConsumer b, PoseStack.Pose p, int light) {
        hairQuad(b,p,light,OUTER_MIN,OUTER_TOP,OUTER_MAX,OUTER_MAX,OUTER_TOP,OUTER_MAX,OUTER_MAX,OUTER_TOP,OUTER_MIN,OUTER_MIN,OUTER_TOP,OUTER_MIN,40,0,48,8,0,-1,0);
    }
    private static void bottomFace(VertexConsumer b, PoseStack.Pose p, int light) {
        hairQuad(b,p,light,OUTER_MIN,OUTER_BOTTOM,OUTER_MIN,OUTER_MAX,OUTER_BOTTOM,OUTER_MIN,OUTER_MAX,OUTER_BOTTOM,OUTER_MAX,OUTER_MIN,OUTER_BOTTOM,OUTER_MAX,48,0,56,8,0,1,0);
    }
    private static void renderEars(PoseStack pose, VertexConsumer buffer, int light, HeadFrame f,
                                   HeadDynamicsData d, float partial) {
        float wave = (float) Math.sin((f.tickCount + partial + f.id * 5F) * .16F) * d.earMotion;
        for (int side : new int[]{-1, 1}) {
            float angle = (float) Math.toRadians(d.earAngle + wave * side * .35F);
            float root = side * 4.05F, tipX = side * (4.05F + (float) Math.cos(angle) * d.earLength);
            float rootY = -5.2F, tipY = rootY - (float) Math.sin(angle) * d.earLength;
            float tu = side < 0 ? 32 : 48;
            triangle(buffer,pose.last(),light,root,rootY-.65F,-.7F,root,rootY+.65F,-.7F,tipX,tipY,-.15F,tu,10);
            triangle(buffer,pose.last(),light,root,rootY+.65F,.7F,root,rootY-.65F,.7F,tipX,tipY,.15F,tu,10);
        }
    }

    /**
     * Emits the tip twice, so a triangle fills one four-vertex primitive.
     */
    private static void triangle(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                 float ax, float ay, float az, float bx, float by, float bz,
                                 float cx, float cy, float cz, float u, float v) {
        Vector3f n = new Vector3f(bx - ax, by - ay, bz - az).cross(cx - ax, cy - ay, cz - az).normalize();
        vertex(buffer,pose,light,ax,ay,az,u,v,n.x(),n.y(),n.z());
        vertex(buffer,pose,light,bx,by,bz,u,v+1,n.x(),n.y(),n.z());
        vertex(buffer,pose,light,cx,cy,cz,u+2,v+.5F,n.x(),n.y(),n.z());
        vertex(buffer,pose,light,cx,cy,cz,u+2,v+.5F,n.x(),n.y(),n.z());
    }

    /**
     * Writes the quad twice: once in the order a, d, c, b with the normal, and once in the order
     * a, b, c, d with the normal negated. This makes the quad visible from both sides.
     */
    private static void hairQuad(VertexConsumer buffer, PoseStack.Pose pose, int light,
                                 float ax,float ay,float az,float bx,float by,float bz,
                                 float cx,float cy,float cz,float dx,float dy,float dz,
                                 float u0,float v0,float u1,float v1,float nx,float ny,float nz) {
        // The normal is transformed once here. hairVertex therefore passes it on unchanged, while
        // vertex transforms it per vertex.
        Vector3f normal=pose.transformNormal(nx,ny,nz,new Vector3f());
        hairVertex(buffer,pose,light,ax,ay,az,u0,v0,normal.x(),normal.y(),normal.z());
        hairVertex(buffer,pose,light,dx,dy,dz,u0,v1,normal.x(),normal.y(),normal.z());
        hairVertex(buffer,pose,light,cx,cy,cz,u1,v1,normal.x(),normal.y(),normal.z());
        hairVertex(buffer,pose,light,bx,by,bz,u1,v0,normal.x(),normal.y(),normal.z());
        hairVertex(buffer,pose,light,ax,ay,az,u0,v0,-normal.x(),-normal.y(),-normal.z());
        hairVertex(buffer,pose,light,bx,by,bz,u1,v0,-normal.x(),-normal.y(),-normal.z());
        hairVertex(buffer,pose,light,cx,cy,cz,u1,v1,-normal.x(),-normal.y(),-normal.z());
        hairVertex(buffer,pose,light,dx,dy,dz,u0,v1,-normal.x(),-normal.y(),-normal.z());
    }
    private static void hairVertex(VertexConsumer buffer,PoseStack.Pose pose,int light,float x,
                                   float y,float z,float u,float v,float nx,float ny,float nz) {
        // Transforms the point with w = 1 through the column-major pose matrix. A colour of -1
        // sets all ARGB bits, which is opaque white.
        Matrix4f matrix=pose.pose(); float x0=x/16,y0=y/16,z0=z/16;
        buffer.addVertex(matrix.m00()*x0+matrix.m10()*y0+matrix.m20()*z0+matrix.m30(),
                matrix.m01()*x0+matrix.m11()*y0+matrix.m21()*z0+matrix.m31(),
                matrix.m02()*x0+matrix.m12()*y0+matrix.m22()*z0+matrix.m32(),-1,u/64,v/64,
                OverlayTexture.NO_OVERLAY,light,nx,ny,nz);
    }
    /**
     * The four corners get UVs (u0,v0), (u1,v0), (u1,v1) and (u0,v1), in corner order.
     */
    private static void quad(VertexConsumer buffer, PoseStack.Pose pose, int light,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1, float nx, float ny, float nz) {
        vertex(buffer,pose,light,ax,ay,az,u0,v0,nx,ny,nz);
        vertex(buffer,pose,light,bx,by,bz,u1,v0,nx,ny,nz);
        vertex(buffer,pose,light,cx,cy,cz,u1,v1,nx,ny,nz);
        vertex(buffer,pose,light,dx,dy,dz,u0,v1,nx,ny,nz);
    }
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, int light, float x, float y,
                               float z, float u, float v, float nx, float ny, float nz) {
        vertex(buffer,pose,light,x,y,z,u,v,nx,ny,nz,-1);
    }
    /**
     * Gives the lid edge's y at any x using the same 8 breakpoints as the sliced lid quads. x is
     * normalized to [-1,1], p = (fx + 1)·4, a is the breakpoint at or below x and c is the next
     * one, and t is the fraction between them. For example, fx = 0.1 gives p = 4.4, a = 0, c =
     * 0.25 and t = 0.4.
     */
    private static float visibleLidY(float x,float cx,float top,float closed,int side,
                                     HeadFrame f,HeadDynamicsData d,boolean lower){
        float fx=Mth.clamp((x-cx)*2/d.eyeWidth,-1,1),p=(fx+1)*4,i=(float)Math.floor(p);
        float a=-1+i/4,c=Math.min(1,a+.25F),t=p-i;
        float ua=lower?EyeLids.lower(closed,f.lowerLid,a):EyeLids.upper(closed,f.lidSlope,f.lidCurve,side,a);
        float uc=lower?EyeLids.lower(closed,f.lowerLid,c):EyeLids.upper(closed,f.lidSlope,f.lidCurve,side,c);
        return top+d.eyeHeight*(ua+(uc-ua)*t);
    }
    /**
     * For a linear value from a to b, clipStart returns where it first reaches 0 or below. It
     * returns 1 if the value never does.
     */
    private static float clipStart(float a,float b){return a<=0?0:b>=a?1:Math.min(1,a/(a-b));}
    /**
     * clipEnd returns where the value last stays at 0 or below. It returns 0 if the value never
     * does.
     */
    private static float clipEnd(float a,float b){return b<=0?1:a>=b?0:Math.max(0,a/(a-b));}
    /**
     * Scales the position by 1/16 and the UV by 1/64. The normal is carried through the pose's
     * normal matrix for each vertex.
     */
    private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, int light, float x, float y,
                               float z, float u, float v, float nx, float ny, float nz, int argb) {
        Matrix4f matrix = pose.pose();
        Vector3f normal = pose.transformNormal(nx, ny, nz, new Vector3f());
        float mx = x / 16.0F, my = y / 16.0F, mz = z / 16.0F;
        float px = matrix.m00() * mx + matrix.m10() * my + matrix.m20() * mz + matrix.m30();
        float py = matrix.m01() * mx + matrix.m11() * my + matrix.m21() * mz + matrix.m31();
        float pz = matrix.m02() * mx + matrix.m12() * my + matrix.m22() * mz + matrix.m32();
        buffer.addVertex(px, py, pz, argb, u / 64, v / 64, OverlayTexture.NO_OVERLAY, light,
                normal.x, normal.y, normal.z);
    }
}
