/*
 * Builds a head model's generated mouth, in 1/16-block model units, and emits it as textured or
 * flat-coloured quads. The lip-line functions upper() and lower() are built from radius, aperture,
 * corner and chin, and they give a y for every x. The skin strips, mouth interior, lips, tongues
 * and teeth all sample those functions, so every surface moves with the same pose. deform() lowers
 * points toward the jaw, and skinY() undoes that drop on the front face, so skin can be built in
 * rendered y but textured in undeformed y. Nothing is stored between calls: every method
 * recomputes from FacialData and FacialPose, and all output ends in vertex().
 */
package pro.lordara.lovsplayer.facial;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.TreeSet;

import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Vector3f;

/**
 * Geometry for the generated mouth: the skin around the opening, the oral cavity, lips, tongue,
 * teeth, brows and an inserted finger. Every surface is calculated from the same lip line functions
 * that drive the visible lips, so the interior follows the mouth's opening and contact motion.
 */
public final class FacialMesh {
    /**
     * A model-space position with texture coordinates in texels; vertex() divides u and v by 64,
     * so the 32,32 used for flat-coloured quads samples the centre of the texture.
     */
    private record V(Vector3f p, float u, float v) {
    }

    /**
     * A parametric surface with s and t running from 0 to 1, sampled on a grid by patch().
     */
    private interface Patch {
        V at(float s, float t);
    }

    /**
     * Half the mouth width; only positive smile widens it, by up to 12% per unit. Example: width
     * 2, pose width 1, smile .5 gives 2 * 1.06 / 2 = 1.06.
     */
    private static float radius(FacialData d, FacialPose pose) {
        float smile = 1f + .12f * Math.max(0f, pose.smile());
        return d.width * pose.width() * smile / 2f;
    }

    /**
     * The shared sorted x positions of the mesh columns. There are 33 even steps of .25 across the
     * head, plus points at fixed fractions of the radius so columns land exactly on the mouth
     * corners (±1) and crowd near them.
     */
    private static float[] columns(FacialData d, FacialPose pose) {
        TreeSet<Float> values = new TreeSet<>();
        for (int i = 0; i <= 32; i++) {
            values.add(-4f + 8f * i / 32f);
        }
        float r = radius(d, pose);
        for (float f : new float[] {-2,-1,-.9375f,-.875f,-.75f,-.625f,-.5f,-.375f,-.25f,-.125f,
                0,.125f,.25f,.375f,.5f,.625f,.75f,.875f,.9375f,1,2}) {
            values.add(Math.max(-4f, Math.min(4f, d.x + r * f)));
        }
        // The TreeSet already drops exact duplicates; this pass also drops values within .0001 of
        // the previous one, so no column has near-zero width. With d.x 0 and r 1, the fractions at
        // multiples of .25 coincide with the grid and vanish.
        ArrayList<Float> unique = new ArrayList<>();
        for (float f : values) {
            if (unique.isEmpty() || f - unique.getLast() > .0001f) {
                unique.add(f);
            }
        }
        float[] out = new float[unique.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = unique.get(i);
        }
        return out;
    }

    /** Relative mouth opening at x: 1 at the centre, 0 at the corners. A power curve keeps the corners from pinching closed. */
    public static float aperture(float x, FacialData d, FacialPose pose) {
        // u is the distance from the centre in radii, and inside falls from 1 to 0 at u = 1 and
        // stays 0 beyond. The exponent is .78 when parted is 0 and .55 when it is 1, and a smaller
        // exponent lifts values toward 1. Example: u .5 gives inside .75, and .75^.78 ≈ .80.
        float u = Math.abs((x - d.x) / radius(d, pose));
        float inside = Math.max(0f, 1f - u * u);
        float parted = FacialExpression.ease((.96f - pose.width()) / .38f);
        return (float) Math.pow(inside, .78f - .23f * parted);
    }

    /** Downward jaw displacement, confined to the lower face and fading toward the back and the sides. */
    public static float chin(float x, float z, FacialData d, FacialPose pose) {
        // horizontal is 1 within flat of the centre and falls linearly to 0 at support. It is then
        // smoothstepped on the return line. Example: width 2 gives support 1.9 and flat .6, so an
        // offset of 1.25 gives .5, and smoothstep keeps .5.
        float support = Math.min(3.5f, d.width * .5f + .9f);
        float flat = d.width * .3f;
        float horizontal = Math.max(0f, Math.min(1f, (support - Math.abs(x - d.x)) / (support - flat)));
        // Fade out toward the side planes so the skin joins them continuously.
        float skinEdge = Math.max(0f, Math.min(1f, (4f - Math.abs(x)) / .65f));
        // 1 on the front face at z = -4 and 0 on the back face at z = 4, so the jaw hinges from
        // behind.
        float vertical = Math.max(0f, Math.min(1f, (4f - z) / 8f));
        return d.jawDrop * pose.jaw() * .65f * vertical * horizontal * horizontal * (3f - 2f * horizontal) * skinEdge;
    }

    /** Signed vertical offset of the mouth corners from smile, corner lift and asymmetry. */
    private static float corner(float x, FacialData d, FacialPose pose) {
        // endpoint is a smooth bump that peaks at the corners (u = 1) and is 0 at the centre and
        // at u ≥ 2. side raises one corner and lowers the other through asymmetry.
        float u = Math.abs((x - d.x) / radius(d, pose));
        float endpoint = Math.max(0f, 1f-Math.abs(u-1f));
        endpoint = endpoint * endpoint * (3f - 2f * endpoint);
        float side = Math.signum(x - d.x) * (pose.acting().asymmetry() + pose.cornerAsymmetry());
        float energy = pose.smile() + pose.cornerLift();
        // Keep part of the corner shaping inside the mouth as the jaw opens.
        float retained = FacialExpression.ease(pose.open() / .30f)* (u < 1f ? 1f - endpoint : 0f);
        float lift = energy * (endpoint + retained) + side * endpoint;
        float edgeFade = Math.min(1f, Math.max(0f, (4f - Math.abs(x)) / .65f));
        // Positive y points down here (the top face is y = -8 and the bottom is 0), so the
        // negative factor makes a positive lift raise the corners. Example: smile 1 at a corner
        // gives -.23.
        return -.23f * lift * edgeFade;
    }

    /**
     * The upper lip line starts at the mouth line d.y - 8 plus the corner shaping, which loses 35%
     * of its effect at full opening. The clamp keeps the line at least .05 above the bottom face
     * at y = 0.
     */
    public static float upper(float x, FacialData d, FacialPose pose) {
        float disclosure = FacialExpression.ease((.96f - pose.width()) / .38f);
        float local = Math.abs((x - d.x) / radius(d, pose));
        float corners = FacialExpression.ease(2f - local) * Math.min(1f, Math.max(0f,(4f-Math.abs(x))/.65f));
        float drop = d.height * pose.open();
        float uClosed = d.y - 8f + corner(x,d,pose) * (1f - .35f * pose.open());
        // Opening moves the upper lip line by the rounding and by the aperture.
        uClosed += drop * (.30f*disclosure*corners - (.14f+.36f*disclosure) * aperture(x,d,pose));
        // Contact shifts the upper lip line locally.
        uClosed += drop * pose.contact().influence((x - d.x) / radius(d, pose))
                * (.12f * pose.contact().compression() + .18f * pose.contact().vertical());
        return Math.min(-.05f, uClosed);
    }

    public static float lower(float x, FacialData d, FacialPose pose) {
        // Builds on upper(), so the lower lip can never cross above the upper one.
        float upperY = upper(x, d, pose);
        // The gap below the upper lip line is limited by the opening and by the room above the chin.
        float available = Math.min(d.height * pose.open() * (1f-.18f*Math.max(0f,pose.smile())), (chin(x,-4f,d,pose)-upperY)*.85f);
        float contact = pose.contact().influence((x - d.x) / radius(d, pose));
        // The aperture makes the gap 0 at the corners, and contact compression can narrow it by up
        // to 24%.
        return upperY + available * aperture(x,d,pose) * (1f - .24f * contact * pose.contact().compression());
    }

    /**
     * The lip line lies on the head's front face for every x.
     */
    public static float lipZ(float x, FacialData d, FacialPose pose) {
        return -4f;
    }

    /**
     * sample is measured in radii from d.x, so side -1 with radius 1 picks x = d.x - .58. The t of
     * .35 lies inside the lower lip band.
     */
    public static Vector3f contactPoint(FacialData d, FacialPose pose, int side) {
        float sample = pose.contact().weight() > .001f ? pose.contact().x() : side * .58f;
        // Without active contact, a fixed point on the given side is used. The point lies on the lower lip.
        return lipPoint(d.x + radius(d, pose)*sample, .35f, false, d, pose);
    }

    /**
     * Jaw influence starts .40 below the mouth line. The cap keeps start negative, so deform() and
     * skinY() can divide by -start.
     */
    private static float jawStart(FacialData d) {
        return Math.min(-.04f, d.y - 8f+.40f);
    }

    /** Inverse of the vertical jaw displacement in deform() for a point on the front face. */
    public static float skinY(float x, float rendered, FacialData d, FacialPose pose) {
        // For y above start, deform() gives rendered = y + drop * (y - start) / -start, and this
        // solves that for y. Example: start -1, drop .5, rendered -.25 gives -.5, and deform(-.5)
        // indeed gives -.25.
        float start = jawStart(d);
        float drop = chin(x,-4f,d,pose);
        return rendered<=start ? rendered : (rendered + drop*start / -start) / (1f + drop / -start);
    }

    public static Vector3f deform(float x,float y,float z,FacialData d,FacialPose pose){
        float start=jawStart(d);
        // w is 0 at or above jawStart and 1 at the bottom face, so the lower face stretches
        // linearly. The z shift moves lowered points 8% of the drop toward the front. Example:
        // start -1, y -.5, chin .6 gives y -.2 and z -4.024.
        float w=Math.max(0f,Math.min(1f,(y-start)/(-start)));
        float drop=chin(x,z,d,pose)*w;
        return new Vector3f(x,y+drop,z-drop*.08f);
    }

    public static void skin(PoseStack stack, VertexConsumer consumer, int light, int overlay, int color,
                            FacialData d, FacialPose pose, boolean overlayLayer) {
        // The overlay layer is scaled by 1.125 about the head centre (0, -4, 0). Its texture
        // starts 32 texels to the right in the 64-texel-wide skin.
        float inflate = overlayLayer ? .5f : 0f, scale = 1f+inflate/4f, u0 = overlayLayer ? 32f : 0f;
        float anchorY = d.y - 8f;
        float[] columns = columns(d,pose);
        // Front face strips above the upper lip line and below the lower one, leaving the mouth open.
        for (boolean lower : new boolean[]{false,true}){
            for(int i=0;i<columns.length-1;i++){
                float ax=columns[i], bx=columns[i+1];
                patch(stack,consumer,light,overlay,color,1,12,(s,t)->{
                    float x=ax+(bx-ax)*s;
                    float inner=lower?lower(x,d,pose):upper(x,d,pose);
                    // ry is where the vertex is drawn. quadY is the matching undeformed skin
                    // height, used for v and for the deformed z, so the texture stretches with the
                    // jaw instead of sliding. With x from -4 to 4 and y from -8 to 0, u spans u0 +
                    // 8 to u0 + 16 and v spans 8 to 16.
                    float ry=lower?inner+(chin(x,-4f,d,pose)-inner)*t:-8f+(inner+8f)*t;
                    float quadY=skinY(x,ry,d,pose);
                    float z=deform(x,quadY,-4f,d,pose).z;
                    return new V(new Vector3f(x*scale,(ry+4f)*scale-4f,z*scale),u0+12f+x,16f+quadY);
                },false);
            }
        }
        // Only the bottom face gets a 16×16 grid, because it alone bends. The back (z = 4), the
        // sides (skinEdge is 0 at |x| = 4) and the top (w = 0) receive no drop, so one quad each
        // is enough.
        for (int side=0; side<5; side++) { int f=side;
            patch(stack, consumer, light, overlay, color, side==4?16:1, side==4?16:1, (a,b)->{
                float x,y,z,u,v;
                if(f==0){x=4-8*a;y=-8+8*b;z=4;u=u0+24+8*a;v=8+8*b;}   // back
                else if(f==1){x=-4;y=-8+8*b;z=4-8*a;u=u0+8*a;v=8+8*b;} // side at x = -4
                else if(f==2){x=4;y=-8+8*b;z=-4+8*a;u=u0+16+8*a;v=8+8*b;} // side at x = 4
                else if(f==3){x=-4+8*a;y=-8;z=4-8*b;u=u0+8+8*a;v=8*b;}    // top
                else{x=-4+8*a;y=0;z=-4+8*b;u=u0+16+8*a;v=8-8*b;}            // bottom
                Vector3f p=deform(x,y,z,d,pose); // the lower faces follow the jaw.
                p.x*=scale; p.y=(p.y+4)*scale-4; p.z*=scale;
                return new V(p,u,v);
            }, false);
        }
    }

    /**
     * For each column between the mouth corners, draws the interior: a thin seam while nearly
     * closed, the back wall, the top cap, the floor and a tongue strip. The lips, tongue and teeth
     * are drawn afterwards.
     */
    public static void features(PoseStack stack, VertexConsumer consumer, int light, FacialData d, FacialPose pose) {
        float r=radius(d,pose), leftLimit=d.x-r, rightLimit=d.x+r;
        float backZ=-4f+d.depth;
        float[] columns = columns(d,pose);
        for(int i=0;i<columns.length-1;i++){
            float a0=columns[i],a1=columns[i+1];
            // The tolerance keeps the columns placed exactly at d.x ± r despite float rounding.
            if(a0<leftLimit-.00001f||a1>rightLimit+.00001f)continue;
            float u0Y=upper(a0,d,pose),u1Y=upper(a1,d,pose),l0Y=lower(a0,d,pose),l1Y=lower(a1,d,pose);
            // The edges are moved .001 toward the viewer so they do not lie in the same plane as
            // the skin. The floor's front edge (bz) follows the jaw through deform().
            float z0=lipZ(a0,d,pose)-.001f,z1=lipZ(a1,d,pose)-.001f;
            float bz0=deform(a0,skinY(a0,l0Y,d,pose),-4f,d,pose).z-.001f,bz1=deform(a1,skinY(a1,l1Y,d,pose),-4f,d,pose).z-.001f;
            // The seam is .042 high when closed and gone from opening 1/3 upward. Example: open .1
            // gives .042 * .7 = .0294.
            float height=.042f*(1f-Math.min(1f,pose.open()*3f));
            if(height > .001f){
                float h0=height*aperture(a0,d,pose),h1=height*aperture(a1,d,pose);
                float innerForwardZ = .006f + d.lipProjection*.20f*(1f-Math.min(1f,pose.open()*3f));
                quad(stack,consumer,light,d.innerColor,new Vector3f(a0,u0Y-h0/2,z0-innerForwardZ),new Vector3f(a0,u0Y+h0/2,z0-innerForwardZ),
                        new Vector3f(a1,u1Y+h1/2,z1-innerForwardZ),new Vector3f(a1,u1Y-h1/2,z1-innerForwardZ));
            }
            // The back wall sits d.depth behind the front face and is darkened to 55%.
            quad(stack,consumer,light,shade(d.innerColor,.55f),new Vector3f(a0,u0Y,backZ),new Vector3f(a0,l0Y,backZ),
                    new Vector3f(a1,l1Y,backZ),new Vector3f(a1,u1Y,backZ));
            // Small top and bottom caps make the interior a volume from oblique angles.
            quad(stack,consumer,light,shade(d.innerColor,.80f),new Vector3f(a0,u0Y,z0),new Vector3f(a0,u0Y,backZ),
                    new Vector3f(a1,u1Y,backZ),new Vector3f(a1,u1Y,z1));
            quad(stack,consumer,light,d.innerColor,new Vector3f(a0,l0Y,backZ),new Vector3f(a0,l0Y,bz0),
                    new Vector3f(a1,l1Y,bz1),new Vector3f(a1,l1Y,backZ));
            // The strip is at most .08 thick and at most 12% of the lip gap, and it sits .03
            // behind the floor edge.
            float tongue=Math.min(.08f,d.lipVolume*.35f)*pose.open();
            if(tongue>0){
                float th0=Math.min(tongue,(l0Y-u0Y)*.12f),th1=Math.min(tongue,(l1Y-u1Y)*.12f);
                quad(stack,consumer,light,shade(d.tongueColor,.70f),new Vector3f(a0,l0Y-th0,bz0+.03f),
                        new Vector3f(a0,l0Y,bz0+.03f),new Vector3f(a1,l1Y,bz1+.03f),new Vector3f(a1,l1Y-th1,bz1+.03f));
            }
        }
        lips(stack,consumer,light,d,pose,columns);
        innerTongue(stack,consumer,light,d,pose);
        teeth(stack,consumer,light,d,pose);
    }

    /** Flat tongue hump on the floor of the open mouth. */
    private static void innerTongue(PoseStack stack,VertexConsumer out,int light,FacialData d,FacialPose pose){
        // The tongue sits .035 below the lower lip line at the centre. Sixteen segments trace a
        // parabola 1 - a², which is highest at d.x and flat at ±width. It is at most .36 high and
        // at most 38% of the centre gap.
        if(!d.tongue||pose.open()<=0f)return;
        float floor=lower(d.x,d,pose)+.035f;
        float top=Math.min(.36f,(floor-upper(d.x,d,pose))*.38f);
        float width=Math.min(.85f,d.width*.40f);
        float z=-4f+d.depth*.52f;
        for(int i=0;i<16;i++){
            float a0=-1f+i/8f,a1=a0+.125f;
            float x0=d.x+width*a0,x1=d.x+width*a1;
            float t0=floor-top*(1f-a0*a0),t1=floor-top*(1f-a1*a1);
            quad(stack,out,light,shade(d.tongueColor,.86f),new Vector3f(x0,t0,z),new Vector3f(x0,floor,z),
                    new Vector3f(x1,floor,z),new Vector3f(x1,t1,z));
        }
    }

    public static void teeth(PoseStack stack,VertexConsumer out,int light,FacialData d,FacialPose pose){
        // Twenty segments span ±64% of the mouth width, hanging from above the mouth line to .012
        // above it. They do not follow the jaw. z grows with a0², from 13% of the depth at the
        // centre to 23% at the ends, so the row curves back.
        if(!d.teeth||pose.open()<=0f)return;
        float half=d.width*.64f, top=d.y-8f-Math.min(.32f,d.height*.25f),bottom=d.y-8f-.012f;
        for(int i=0;i<20;i++){ float a0=-1+i*.1f,a1=a0+.1f,x0=d.x+half*a0,x1=d.x+half*a1,z0=-4+d.depth*(.13f+.10f*a0*a0),z1=-4+d.depth*(.13f+.10f*a1*a1);
            quad(stack,out,light,d.teethColor,new Vector3f(x0,top,z0),new Vector3f(x0,bottom,z0),new Vector3f(x1,bottom,z1),new Vector3f(x1,top,z1));
        }
    }

    /** Draws the lips with the default column layout. */
    static void lips(PoseStack stack,VertexConsumer consumer,int light,FacialData d,FacialPose pose)
    {
        lips(stack,consumer,light,d,pose,columns(d,pose));
    }

    /**
     * Trims the columns to those inside the corners and builds, for each lip, a grid of rows × 7
     * points across the lip band. If only one column remains, no quads result.
     */
    private static void lips(PoseStack stack,VertexConsumer consumer,int light,FacialData d,FacialPose pose,float[] columns)
    {
        float r=radius(d,pose);
        int first=0,last=columns.length-1;
        while(first<last&&columns[first]<d.x-r-.00001f)
        {
            first++;
        }
        while(last>first&&columns[last]>d.x+r+.00001f)
        {
            last--;
        }
        int rows=last-first+1;
        for(boolean upperLip:new boolean[]{true,false})
        {
            if((upperLip?d.upperLip:d.lowerLip)<=0)
            {
                continue;
            }
            Vector3f[][] p=new Vector3f[rows][7];
            Vector3f[][] n=new Vector3f[rows][7];
            int[][] col=new int[rows][7];
            for(int i=0;i<rows;i++)
            {
                for(int j=0;j<=6;j++)
                {
                    // t is 0 on the lip line and 1 at the lip's outer edge. At the corners the
                    // aperture is 0, so the band pinches to the line.
                    float x=columns[first+i],t=j/6f,amount=aperture(x,d,pose);
                    p[i][j]=lipPoint(x,t,upperLip,d,pose);
                    // Slightly darker toward the edges of the lip band, more so on the upper lip.
                    float seam=1f-amount*(upperLip?.09f:.04f)*(1f-(float)Math.sin(Math.PI*t));
                    col[i][j]=shade(d.lipColor,seam);
                }
            }
            for(int i=0;i<rows;i++)
            {
                for(int j=0;j<=6;j++)
                {
                    // Central differences are clamped at the grid borders. The upper lip's band
                    // runs upward, which flips the cross product, so it is negated to face front.
                    // Degenerate normals fall back to -z, the front direction.
                    Vector3f a=new Vector3f(p[Math.min(rows-1,i+1)][j]).sub(p[Math.max(0,i-1)][j]);
                    Vector3f b=new Vector3f(p[i][Math.min(6,j+1)]).sub(p[i][Math.max(0,j-1)]);
                    Vector3f nn=b.cross(a);
                    if(upperLip)
                    {
                        nn.negate();
                    }
                    if(nn.lengthSquared()<1.0E-10f)
                    {
                        nn.set(0,0,-1);
                    }
                    else
                    {
                        nn.normalize();
                    }
                    n[i][j]=nn;
                }
            }
            int[] ix=new int[4],iy=new int[4];
            for(int i=0;i<rows-1;i++)
            {
                for(int j=0;j<6;j++)
                {
                    // The upper and lower lips use opposite winding, matching their mirrored band
                    // directions so that both face forward.
                    ix[0]=i;iy[0]=j;ix[1]=upperLip?i+1:i;iy[1]=upperLip?j:j+1;ix[2]=i+1;iy[2]=j+1;ix[3]=upperLip?i:i+1;iy[3]=upperLip?j+1:j;
                    // Used only to detect degenerate quads; the vertices get the smoothed normals
                    // from n.
                    Vector3f keyNormal=new Vector3f(p[ix[1]][iy[1]]).sub(p[ix[0]][iy[0]])
                            .cross(new Vector3f(p[ix[2]][iy[2]]).sub(p[ix[0]][iy[0]]));
                    if(keyNormal.lengthSquared()<1.0E-10f)
                    {
                        keyNormal=new Vector3f(p[ix[2]][iy[2]]).sub(p[ix[0]][iy[0]])
                                .cross(new Vector3f(p[ix[3]][iy[3]]).sub(p[ix[0]][iy[0]]));
                    }
                    // Skip the quad only when both of its triangles are degenerate.
                    if(keyNormal.lengthSquared()<1.0E-10f)
                    {
                        continue;
                    }
                    for(int k=0;k<4;k++)
                    {
                        vertex(stack,consumer,light,OverlayTexture.NO_OVERLAY,col[ix[k]][iy[k]],
                                new V(p[ix[k]][iy[k]],32,32),n[ix[k]][iy[k]]);
                    }
                }
            }
        }
    }

    private static Vector3f lipPoint(float x,float t,boolean upper,FacialData d,FacialPose pose){
        float a=aperture(x,d,pose);
        // The lip grows away from the lip line computed by upper()/lower().
        float base=upper?upper(x,d,pose):lower(x,d,pose);
        // Wide or smiling mouths get thinner lips.
        float puckerFullness=1f/(1f+.45f*Math.max(0f,pose.width()-1f)+.35f*Math.max(0f,pose.smile()));
        // Contact compresses the lip locally.
        float compression=pose.contact().influence((x-d.x)/radius(d,pose));
        // Slightly thinner lips as the mouth opens.
        float openRound=1f-.12f*FacialExpression.ease(pose.open());
        float fullness=(upper?.34f:.44f)*puckerFullness*openRound*(1f-.28f*compression);
        // Example: upper lip 0.5 at the centre with a neutral pose gives .5 * 1 * .34 = .17 above
        // the line at t = 1. The lower lip is capped at 80% of the room to the jaw bottom.
        float renderedThickness=(upper?d.upperLip:d.lowerLip)*a*fullness;
        if(!upper)
        {
            renderedThickness=Math.min(renderedThickness,Math.max(0f,chin(x,-4f,d,pose)-base)*.80f);
        }
        float y=base+(upper?-1:1)*renderedThickness*t;
        float forwardRoll=(float)Math.sin(Math.PI*t);
        forwardRoll*=forwardRoll; // the forward roll peaks in the middle of the lip band
        // Starts at the deformed skin front and moves .007 forward, then projects by sin²(πt), so
        // the lip bulges most at t = .5 and meets the skin at both edges.
        float forwardZ = deform(x,skinY(x,y,d,pose),-4f,d,pose).z
                - .007f
                - d.lipProjection*a*fullness*.65f*forwardRoll*(1f-.35f*compression);
        return new Vector3f(x,y,forwardZ);
    }

    /**
     * Tongue resting on the lower lip. It shows once the mouth is open far enough and bends by the
     * tongue pose's side and curl.
     */
    public static void relaxedTongue(PoseStack stack,VertexConsumer out,int light,FacialData d,FacialPose p,float length){
        relaxedTongue(stack,out,light,d,p,new FacialTongue(length,0,0));
    }

    public static void relaxedTongue(PoseStack stack,VertexConsumer out,int light,FacialData d,FacialPose p,FacialTongue action){
        // The opening term is 0 at open .25 and 1 at open .70, so the tongue only appears once the
        // mouth is well open.
        float length=action.extension()*FacialData.clamp((p.open()-.25f)/.45f,0f,1f);
        if(!d.tongue||length<.001f)return;
        // The width runs from 65% to 100% of its cap as the tongue extends. The root sits above
        // the floor by at most .35, or 35% of the gap.
        float width=Math.min(.54f,radius(d,p)*.60f)*(.65f+.35f*length), floor=lower(d.x,d,p);
        float root=floor-Math.min(.35f,(floor-upper(d.x,d,p))*.35f);
        float drop=.34f*length;
        // A grid of 17 × 7 points: i runs across the width with s from -1 to 1 in steps of 1/8,
        // and j runs along the length.
        Vector3f[][] basePoint=new Vector3f[17][7], underside=new Vector3f[17][7];
        for(int i=0;i<=16;i++) for(int j=0;j<=6;j++){
            float s=-1f+i/8f,t=j/6f,circle=(float)Math.sqrt(Math.max(0f,1f-s*s));
            Vector3f p0=relaxedPoint(d,p,width,root,floor,drop,length,s,t,action);
            // The underside is offset backward by up to .045 * length, most at the middle (circle
            // and sin(πt) both 1) and 0 at the rim.
            basePoint[i][j]=p0; underside[i][j]=new Vector3f(p0).add(0,0,.045f*length*circle*(float)Math.sin(t*Math.PI));
        }
        Vector3f[][] topNormal=tongueNormals(basePoint,false),bottomNormal=tongueNormals(underside,true);
        int[] ink=new int[17],inkBack=new int[17];
        // Slightly lighter at the centre, with a narrow darker groove at s = 0. Example: s 0 gives
        // .94 + .06 - .025 = .975, and s ±1 gives about .94. The underside is 14% darker.
        for(int i=0;i<=16;i++){ float s=-1f+i/8f; float shade=.94f+.06f*(1f-Math.abs(s))-.025f*(float)Math.exp(-s*s/.02f);
            ink[i]=shade(d.tongueColor,shade); inkBack[i]=shade(d.tongueColor,shade*.86f);
        }
        // Top and underside are separate surfaces; the underside is offset backward so the two
        // never share vertices.
        for(int i=0;i<16;i++)for(int j=0;j<6;j++){
            tongueQuad(stack,out,light,basePoint,topNormal,ink,i,j,false);
            tongueQuad(stack,out,light,underside,bottomNormal,inkBack,i,j,true);
        }
    }

    /**
     * Central-difference normals as in lips(). The underside's are negated after normalising so
     * that both surfaces face out.
     */
    private static Vector3f[][] tongueNormals(Vector3f[][] p,boolean lower){
        Vector3f[][] n=new Vector3f[17][7];
        for(int i=0;i<=16;i++){
            for(int j=0;j<=6;j++){
                Vector3f a=new Vector3f(p[Math.min(16,i+1)][j]).sub(p[Math.max(0,i-1)][j]), b=new Vector3f(p[i][Math.min(6,j+1)]).sub(p[i][Math.max(0,j-1)]);
                Vector3f cross=b.cross(a);
                if(cross.lengthSquared()<1.0E-10f)cross.set(0,0,-1);else cross.normalize();
                if(lower)cross.negate();
                n[i][j]=cross;
            }
        }
        return n;
    }

    /**
     * The underside uses the reverse winding of the top, so it faces away from it.
     */
    private static void tongueQuad(PoseStack stack,VertexConsumer out,int light,Vector3f[][] p,Vector3f[][] n,int[] col,int i,int j,boolean backFace){
        if(backFace){
            tongueVertex(stack,out,light,p,n,col,i,j);tongueVertex(stack,out,light,p,n,col,i+1,j);tongueVertex(stack,out,light,p,n,col,i+1,j+1);tongueVertex(stack,out,light,p,n,col,i,j+1);
        } else {
            tongueVertex(stack,out,light,p,n,col,i,j);tongueVertex(stack,out,light,p,n,col,i,j+1);tongueVertex(stack,out,light,p,n,col,i+1,j+1);tongueVertex(stack,out,light,p,n,col,i+1,j);
        }
    }

    private static void tongueVertex(PoseStack stack,VertexConsumer out,int light,Vector3f[][] p,Vector3f[][] n,int[] col,int i,int j){
        vertex(stack,out,light,OverlayTexture.NO_OVERLAY,col[i],new V(p[i][j],32,32),n[i][j]);
    }

    private static Vector3f relaxedPoint(FacialData d,FacialPose p,float width,float root,float floor,float drop,float length,float s,float t,FacialTongue action){
        float circle=(float)Math.sqrt(Math.max(0f,1f-s*s));
        // The blade only extends as far as the tongue is shown.
        t *= FacialExpression.ease(length/.30f);
        // x narrows by 14% toward the tip and bends sideways by side. y moves from the root toward
        // floor + drop along the arch, and curl pulls it up. z starts .32 depth back at the root
        // and comes forward as the arch and the length grow.
        float arch=t*circle,hump=t*t*length;
        float x=d.x+width*s*(1f-.14f*t)+action.side()*hump*circle;
        float y=root+.035f*(1f-circle)+(floor+drop-root)*arch-action.curl()*hump*circle;
        float front=deform(x,skinY(x,y,d,p),-4f,d,p).z;
        float z=front+.32f*d.depth*(1f-arch)*(1f-arch)-.018f -
                length*(.10f+.20f*(float)Math.sin(t*Math.PI*.8))*arch -
                action.curl()*.18f*hump*circle;
        // A plane in front of the lips by their projection plus .10.
        float protrudedPlane=front-d.lipProjection*aperture(x,d,p)-.10f;
        // Once the blade passes the lower lip line, keep it in front of the lips. Applied after all
        // other shaping so nothing pushes the tip back into the lip.
        float captured=FacialExpression.ease((y-lower(x,d,p)+.12f)/.12f);
        z += (Math.min(z,protrudedPlane)-z)*captured;
        return new Vector3f(x,y,z);
    }

    /**
     * Multiplies each RGB channel by a and forces full alpha. For a between 0 and 1 each channel
     * stays within 0 to 255. Example: 0x8040 blue-less red-green at .5 gives 0x4020.
     */
    private static int shade(int argb,float a){
        return 0xff000000|(int)(((argb>>>16)&255)*a)<<16|(int)(((argb>>>8)&255)*a)<<8|(int)((argb&255)*a);
    }

    public static void finger(PoseStack stack, VertexConsumer out, int light, FacialData d, FacialPose p, float insertion) {
        insertion = FacialData.clamp(insertion, 0f, 1f);
        if (insertion < .005f || p.open() < .05f) {
            return;
        }
        // The finger is centred on the mouth's midline, between the lip lines at d.x. It is at
        // most .14 thick, 28% of the gap and 18% of the mouth width.
        float yTop=upper(d.x,d,p), yBot=lower(d.x,d,p), yMid=(yTop+yBot)*.5f;
        float width=Math.min(.14f,Math.min((yBot-yTop)*.28f,d.width*p.width()*.18f));
        // At full insertion the tip reaches 55% of the depth; each missing unit moves it 2
        // forward. Example: depth 2 and insertion .5 put the tip at -3.9 and the knuckle at -5.6,
        // in front of the face.
        float zTip=-4f+d.depth*.55f-2f*(1f-insertion), zKnuckle=zTip-1.7f;
        int skin=0xffe4b18f, nail=0xfff4d5c2;
        box(stack,out,light,skin,d.x-width,yMid-width,zKnuckle,d.x+width,yMid+width,zTip);
        box(stack,out,light,shade(skin,.94f),d.x-width*1.05f,yMid-width*1.05f,zKnuckle-.8f,d.x+width*1.05f,yMid+width*1.05f,zKnuckle);
        // The nail is a thin plate just above the top of the finger, since smaller y is up, and it
        // covers the last .4 before the tip.
        box(stack,out,light,nail,d.x-width*.70f,yMid-width-.006f,zTip-.4f,d.x+width*.70f,yMid-width-.003f,zTip-.08f);
    }

    /**
     * The face windings make the normals point outward when x1 > x0, y1 > y0 and z1 > z0, which
     * every call here satisfies.
     */
    static void box(PoseStack stack,VertexConsumer out,int light,int col,float x0,float y0,float z0,float x1,float y1,float z1){
        Vector3f[] c={new Vector3f(x0,y0,z0),new Vector3f(x1,y0,z0),new Vector3f(x1,y1,z0),new Vector3f(x0,y1,z0),
                new Vector3f(x0,y0,z1),new Vector3f(x1,y0,z1),new Vector3f(x1,y1,z1),new Vector3f(x0,y1,z1)};
        quad(stack,out,light,col,c[0],c[3],c[2],c[1]);quad(stack,out,light,col,c[4],c[5],c[6],c[7]);
        quad(stack,out,light,col,c[0],c[1],c[5],c[4]);quad(stack,out,light,col,c[3],c[7],c[6],c[2]);
        quad(stack,out,light,col,c[0],c[4],c[7],c[3]);quad(stack,out,light,col,c[1],c[2],c[6],c[5]);
    }

    public static void brows(PoseStack stack, VertexConsumer out, int light, FacialPose p, float separation, float width, float y) {
        if (Math.abs(p.brow())<.001f) return;
        for(int side:new int[]{-1,1}){
            // A positive brow raises both bars by half its value. A negative brow tilts them with
            // opposite slope on each side, so they mirror. Each bar is .12 high and
            // `width` wide, placed .015 in front of the face without jaw deformation.
            float x=side*separation,w=width*.5f,baseY=y-8f-.3f-Math.max(0f,p.brow())*.5f,slope=Math.min(0f,p.brow())*side*.25f;
            quad(stack,out,light,0xff493339,new Vector3f(x-w,baseY-slope,-4.015f),new Vector3f(x-w,baseY-slope+.12f,-4.015f),
                    new Vector3f(x+w,baseY+slope+.12f,-4.015f),new Vector3f(x+w,baseY+slope,-4.015f));
        }
    }

    /**
     * Emits one quad per grid cell with a flat normal from its first triangle. Cells that
     * collapse, as where an upper strip meets a corner, are skipped.
     */
    private static void patch(PoseStack stack,VertexConsumer consumer,int light,int overlay,int color,int sx,int sy,
                              Patch patch,boolean reverse){
        for(int i=0;i<sx;i++)for(int j=0;j<sy;j++){
            V[] v={patch.at((float)i/sx,(float)j/sy),patch.at((float)i/sx,(float)(j+1)/sy),
                    patch.at((float)(i+1)/sx,(float)(j+1)/sy),patch.at((float)(i+1)/sx,(float)j/sy)};
            Vector3f normal=new Vector3f(v[1].p).sub(v[0].p).cross(new Vector3f(v[2].p).sub(v[0].p));
            if(normal.lengthSquared()<1.0E-10f)continue;
            normal.normalize(); if(reverse)normal.negate();
            for(V vv:v)vertex(stack,consumer,light,overlay,color,vv,normal);
        }
    }

    /**
     * Expects four points. If the first triangle is degenerate it tries the second, and it draws
     * nothing when both are.
     */
    static void quad(PoseStack stack,VertexConsumer consumer,int light,int color,Vector3f... points){
        Vector3f n=new Vector3f(points[1]).sub(points[0]).cross(new Vector3f(points[2]).sub(points[0]));
        if(n.lengthSquared()<1.0E-10f)n=new Vector3f(points[2]).sub(points[0]).cross(new Vector3f(points[3]).sub(points[0]));
        if(n.lengthSquared()<1.0E-10f)return;
        n.normalize();
        for(Vector3f p:points)vertex(stack,consumer,light,OverlayTexture.NO_OVERLAY,color,new V(p,32,32),n);
    }

    private static void vertex(PoseStack stack,VertexConsumer consumer,int light,int overlay,int color,V v,Vector3f n){
        // Model units are divided by 16 before the pose transform, and texels by 64 for the 64×64
        // texture.
        Vector3f p=stack.last().pose().transformPosition(new Vector3f(v.p).div(16f));
        Vector3f nn=stack.last().transformNormal(n.x,n.y,n.z,new Vector3f()).normalize();
        consumer.addVertex(p.x,p.y,p.z,color,v.u/64f,v.v/64f,overlay,light,nn.x,nn.y,nn.z);
    }

    /**
     * Holds only static methods; the private constructor prevents instances.
     */
    private FacialMesh() {}
}
