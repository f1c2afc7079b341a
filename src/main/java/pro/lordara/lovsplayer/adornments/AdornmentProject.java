/*
 * Describes adornments hung on a model's bones. Each Rig anchors a list of Links to one bone named
 * in BONES and carries placement, physics settings and texts, while each Link carries its own
 * size, angles, limits and color. Fields are public and mutable, so callers edit freely and then
 * call validate, which throws IllegalArgumentException at the first bad value.
 */
package pro.lordara.lovsplayer.adornments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class AdornmentProject {
    /**
     * MAX_LINKS caps one rig and MAX_TOTAL caps the sum over all rigs; both are enforced only in
     * validate.
     */
    public static final int VERSION = 1, MAX_RIGS = 16, MAX_LINKS = 32, MAX_TOTAL = 128;
    public static final String[] BONES = {"head","chest","body","right_arm","right_forearm","left_arm","left_forearm","right_leg","right_shin","left_leg","left_shin","right_breast","left_breast"};
    public int version = VERSION;
    public String name = "Украшения";
    public List<Rig> rigs = new ArrayList<>();

    public static final class Rig {
        public String id = AdornmentProject.id(), name="Цепь", bone="right_forearm", grabText="Только осторожно с украшением.", pullText="Полегче, не тяни так сильно.", releaseText="";
        public float x=-4.2F,y=4,z=0,pitch,yaw,roll,damping=3,gravity=1,flex=35; public boolean simpleChain=true, preciseAnchor, limitBends; public int plane=0; public boolean enabled=true;
        public List<Link> links = new ArrayList<>();
        /**
         * validate rejects a rig whose sum exceeds 96; chain() gives 8 × 1.5 = 12.
         */
        public float length(){float s=0;for(Link l:links)s+=l.length;return s;}
        public int index(String lid){for(int i=0;i<links.size();i++)if(links.get(i).id.equals(lid))return i;return -1;}
        /**
         * An empty rig returns false.
         */
        public boolean linked(){if(!simpleChain||links.isEmpty())return false;for(Link l:links)if(l.shape!=1)return false;return true;}
        /**
         * Returns 0 for a bone not in BONES, so the result is always a usable index.
         */
        public int boneIndex(){for(int i=0;i<BONES.length;i++)if(BONES[i].equals(bone))return i;return 0;}
    }
    public static final class Link {
        public String id=AdornmentProject.id(); public float length=1.5F,width=1,depth=.28F,pitch,yaw,roll,limit=85,stiffness=.1F,gripAt=1,wire=.18F,gripX,gripZ;
        public int joint=1,shape=1,rgb=0xd4b16a,u=8,v=8; public boolean grip, solid=true;
        /**
         * Half the cross-section diagonal plus a margin; the defaults give sqrt(1 + 0.0784) × 0.5
         * + 0.04 ≈ 0.56.
         */
        public float radius(){return (float)Math.sqrt(width*width+depth*depth)*.5F+.04F;}
    }
    public Rig find(String id){for(Rig r:rigs)if(r.id.equals(id))return r;return null;}
    public int count(){int c=0;for(Rig r:rigs)c+=r.links.size();return c;}
    /**
     * Twelve hex characters with dashes removed, which fit the pattern key() accepts.
     */
    public static String id(){return UUID.randomUUID().toString().replace("-","").substring(0,12);}
    /**
     * The first link keeps yaw 0 and the other seven get yaw 90; only the last is a grip.
     */
    public static Rig chain(){Rig r=new Rig();for(int i=0;i<8;i++){Link l=new Link();l.yaw=i==0?0:90;r.links.add(l);}r.links.getLast().grip=true;return r;}
    /**
     * One id set spans rigs and links, so a link may not reuse a rig's id; the total link count is
     * checked only after every rig has passed.
     */
    public void validate(){if(version!=VERSION)fail("Неподдерживаемая версия украшений: "+version);text(name,80);if(rigs==null||rigs.size()>MAX_RIGS)fail("Допустимо до "+MAX_RIGS+" украшений");HashSet<String> ids=new HashSet<>();int total=0;for(Rig r:rigs){if(r==null)fail("Пустое украшение");key(r.id,ids);text(r.name,80);if(!Arrays.asList(BONES).contains(r.bone))fail("Неизвестная точка крепления");range(r.x,-32,32);range(r.y,-32,32);range(r.z,-32,32);angles(r.pitch,r.yaw,r.roll);range(r.damping,.1F,20);range(r.gravity,0,3);range(r.plane,0,2);range(r.flex,5,90);text(r.grabText,240);text(r.pullText,240);text(r.releaseText,240);if(r.links==null||r.links.isEmpty()||r.links.size()>MAX_LINKS)fail("В украшении нужно 1–"+MAX_LINKS+" звена");total+=r.links.size();for(Link l:r.links){if(l==null)fail("Пустое звено");key(l.id,ids);range(l.length,.25F,12);range(l.width,.10F,8);range(l.depth,.10F,8);angles(l.pitch,l.yaw,l.roll);range(l.limit,0,170);range(l.stiffness,0,10);range(l.joint,0,3);range(l.shape,0,2);range(l.wire,.05F,2);if(l.rgb<0||l.rgb>0xffffff)fail("Недопустимый цвет");range(l.u,0,63);range(l.v,0,63);range(l.gripAt,0,1);range(l.gripX,-8,8);range(l.gripZ,-8,8);}if(r.length()>96)fail("Длина украшения не должна превышать 96 пикселей");}if(total>MAX_TOTAL)fail("Допустимо до "+MAX_TOTAL+" звеньев на NPC");}
    /**
     * Set.add returns false for an id already seen, so duplicates fail here along with null or ids
     * outside 1–40 letters, digits, underscores or hyphens.
     */
    private static void key(String s, Set<String> ids){if(s==null||!s.matches("[a-zA-Z0-9_-]{1,40}")||!ids.add(s))fail("Повторяющийся или неверный ID");}
    private static void text(String s,int max){if(s==null||s.length()>max)fail("Слишком длинное или пустое поле текста");}
    private static void angles(float p,float y,float r){range(p,-180,180);range(y,-180,180);range(r,-180,180);}
    /**
     * NaN and infinities also fail; int fields such as plane and joint are widened to float and
     * checked the same way.
     */
    private static void range(float v,float min,float max){if(!Float.isFinite(v)||v<min||v>max)fail("Число вне допустимого диапазона");}
    private static void fail(String m){throw new IllegalArgumentException(m);}
}
