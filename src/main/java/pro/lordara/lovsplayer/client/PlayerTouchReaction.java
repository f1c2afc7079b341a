/*
 * Tracks touch reactions per player on the client and turns them into face poses, head and breast
 * rotation, eye changes, blush and glow targets, and pet hearts. Session states arrive through
 * receive or release and pass to grip and input. These create or update a Reaction in ACTIVE, and
 * for zone 11 also in MOUTHS; both maps hold their players weakly. Every render query first calls
 * sample, which drops a stale reaction or advances its two springs once per point in time. The
 * hooks then read motion for drag and expression for overall weight.
 */
package pro.lordara.lovsplayer.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.TouchProfile;
import pro.lordara.lovsplayer.body.HeadFrame;
import pro.lordara.lovsplayer.body.TouchPose;
import pro.lordara.lovsplayer.body.TouchSpring;
import pro.lordara.lovsplayer.facial.FacePerformance;
import pro.lordara.lovsplayer.facial.FacialActing;
import pro.lordara.lovsplayer.facial.FacialData;
import pro.lordara.lovsplayer.facial.FacialExpression;
import pro.lordara.lovsplayer.facial.FacialPose;
import pro.lordara.lovsplayer.facial.FacialTongue;
import pro.lordara.lovsplayer.facial.FacialTouch;
import pro.lordara.lovsplayer.facial.HandResponse;
import pro.lordara.lovsplayer.facial.InspectionAim;
import pro.lordara.lovsplayer.facial.MouthResponse;
import pro.lordara.lovsplayer.npc.BlushData;
import pro.lordara.lovsplayer.npc.BoneTransform;

/**
 * One contact's state: start and last in game ticks, the raw drag target tx/ty/tz, and two springs
 * whose x/y/z outputs drive rendering. NaN marks values not yet set (stopAge, sampled, released,
 * the cheek pose, faceAt), and warningAt of -1 means no warning response has begun. The same
 * Reaction can sit in both maps at once.
 */
public final class PlayerTouchReaction { private static final Map<AbstractClientPlayer,Reaction> ACTIVE = new WeakHashMap<>(); private static final Map<AbstractClientPlayer,Reaction> MOUTHS = new WeakHashMap<>(); static final class Reaction { int zone, side, token; double start, last; boolean held; float tx, ty, tz, aimX, aimY; int bond = 100, identity, contextToken; long warningAt = -1L; double responseStart, stopAge = Double.NaN; boolean contextSet, bitten, refusing; double mouthUntil, sampled = Double.NaN, released = Double.NaN; boolean doubleBlink, mouthClosing; float cheekHeadYaw = Float.NaN, cheekHeadPitch, cheekHeadRoll; double gaitTick = Double.NaN; double walkDistance; float walkSpeed; double faceAt = Double.NaN; FacialPose faceBase; FacePerformance.Frame faceFrame; Vec3 walkPosition; final TouchSpring motion=new TouchSpring(), expression=new TouchSpring(); }
 /**
  * Sampling with partial 0 reads the whole tick; a contact counts as held for 12 ticks after its
  * last update.
  */
 public static boolean active(AbstractClientPlayer npc){ Reaction r=sample(npc,0F); return r!=null&&(r.expression.x>.005F||(r.held&&npc.level().getGameTime()-r.last<=12D)); }
 /**
  * The mood is chosen by zone, and end is when the fade finishes: 12 ticks after the last update
  * while held, 18 after release. A held touch with start 100 and last 130 therefore gets a 42-tick
  * span.
  */
 public static FacialPose facial(AbstractClientPlayer npc,float partial,FacialPose base){ Reaction r=sample(npc,partial); if(r==null)return base; double now=(double)npc.level().getGameTime()+partial,age=now-r.start,end=r.held?r.last+12D:r.last+18D; FacialExpression.Mood mood=switch(r.zone){case 0,11->FacialExpression.Mood.SHY;case 4->FacialExpression.Mood.SURPRISE;case 7,8,9,10->FacialExpression.Mood.WARM;default->FacialExpression.Mood.PLAYFUL;};
  // Zone 11 leaves the face to mouthContact; refusal in zone 4 uses responseAge, which freezes
  // once stopAge is set.
  if(r.zone==11) return base; if(r.zone==4&&r.refusing) return HandResponse.refusal(base,responseAge(npc,r,partial),r.expression.x,TouchProfile.DATA.facial.emotionStrength,r.side);
  // movement is the motion vector's length capped at 1, so motion (0.6, 0.8, 0) gives 1.0. Zones
  // 0, 12 and 4 use FacialTouch; all other zones use the mood performance, seeded by entity id
  // plus zone.
  if(r.zone==0||r.zone==12||r.zone==4){ float movement=Math.min(1F,(float)Math.sqrt(r.motion.x*r.motion.x+r.motion.y*r.motion.y+r.motion.z*r.motion.z)); return FacialTouch.sample(base,r.zone,r.side,age,r.expression.x,movement,TouchProfile.DATA.facial.emotionStrength); } return FacialExpression.perform(mood,age,end-r.start,base,TouchProfile.DATA.facial.emotionStrength,npc.getId()+r.zone); }
 /**
  * If mouthContact already built a frame for this exact time, its tongue is reused so tongue and
  * pose agree.
  */
 public static FacialTongue tongue(AbstractClientPlayer npc,float partial){ Reaction r=sample(npc,MOUTHS.get(npc),partial); if(r==null)return FacialTongue.HIDDEN; if(MouthResponse.defensive(r.bond)||r.bitten)return FacialTongue.HIDDEN; double now=(double)npc.level().getGameTime()+partial; if(r.faceFrame!=null&&r.faceAt==now)return r.faceFrame.tongue(); InspectionAim input=null; return FacePerformance.tongue(now-r.start,r.expression.x,input==null?r.motion.x:input.x()*.5F,input==null?r.motion.y:input.y()*.5F,r.motion.z,r.identity); }
 /**
  * Same test as active, but against the mouth reaction from MOUTHS.
  */
 public static boolean mouthActive(AbstractClientPlayer npc,float partial){ Reaction r=sample(npc,MOUTHS.get(npc),partial); return r!=null&&((r.held&&npc.level().getGameTime()-r.last<=12D)||r.expression.x>.005F); }
 /** True only while physical mouth contact is held, never during its release fade. */
 public static boolean mouthHeld(AbstractClientPlayer npc){ Reaction r=MOUTHS.get(npc); return r!=null&&r.held&&npc.level().getGameTime()-r.last<=12D; }
 /**
  * Once a warning has started, the finger follows the hand response's bring value. Otherwise it
  * eases in from tick 7 over 18 ticks, scaled by forward drag and expression, each clamped to
  * 0..1.
  */
 public static float mouthFinger(AbstractClientPlayer npc,float partial){ Reaction r=sample(npc,MOUTHS.get(npc),partial); if(r==null)return 0F; if(r.warningAt>=0L)return handResponse(npc,partial).bring()*Mth.clamp(r.expression.x,0F,1F); float ready=FacialExpression.ease(((double)npc.level().getGameTime()+partial-r.start-7D)/18D); return ready*Mth.clamp(r.motion.z,0F,1F)*Mth.clamp(r.expression.x,0F,1F); }
 /**
  * Caches one frame per time and base pose; grip resets faceAt, so fresh input always rebuilds it.
  * A response age of -1 means no warning yet, and emotion strength drops to zero when auto
  * expressions are off.
  */
 public static FacialPose mouthContact(AbstractClientPlayer npc,float partial,FacialPose base){ Reaction r=sample(npc,MOUTHS.get(npc),partial); if(r==null)return base; FacialData f=TouchProfile.DATA.facial; double now=(double)npc.level().getGameTime()+partial; if(r.faceFrame!=null&&r.faceAt==now&&base.equals(r.faceBase))return r.faceFrame.pose(); r.faceAt=now; r.faceBase=base; InspectionAim input=null; r.faceFrame=FacePerformance.contact(base,now-r.start,r.expression.x,input==null?r.motion.x:input.x()*.5F,input==null?r.motion.y:input.y()*.5F,r.motion.z,f.autoExpressions?f.emotionStrength:0F,r.side,r.bond,r.identity,r.warningAt<0L?-1D:responseAge(npc,r,partial)); return r.faceFrame.pose(); }
 /**
  * Counts ticks since responseStart, and in zone 11 also subtracts the warning time (0 when
  * unset). Once stopAge is set the age is capped there, so a response stopped at 20 stays at 20.
  */
 private static double responseAge(AbstractClientPlayer npc,Reaction r,float partial){ double age=(double)npc.level().getGameTime()+partial-r.responseStart-(r.zone==11?Math.max(0L,r.warningAt):0L); return Double.isNaN(r.stopAge)?age:Math.min(age,r.stopAge); }
 /**
  * Zone 11 with a warning plays the bite frame, a refusing reaction plays refuse, and anything
  * else gives NONE.
  */
 public static HandResponse.Frame handResponse(AbstractClientPlayer npc,float partial){ Reaction r=sample(npc,partial); if(r==null)return HandResponse.Frame.NONE; if(r.zone==11&&r.warningAt>=0L)return HandResponse.bite(responseAge(npc,r,partial)); return r.refusing?HandResponse.refuse(responseAge(npc,r,partial)):HandResponse.Frame.NONE; }
 /**
  * A repeat of the same mouth token while closing is ignored. A fresh Reaction starts when none
  * exists, when the token changes (except mouth to mouth while mouthUntil lies ahead), or when the
  * zone changes other than between 0 and 12. Any zone except 7, 0 or 12 drops the mouth entry. The
  * first release in zone 0 stamps released and randomly picks a double blink.
  */
 public static void grip(AbstractClientPlayer npc,int token,int zone,int side,float x,float y,float z,boolean held,float aimX,float aimY){ Reaction r=zone==11?MOUTHS.get(npc):ACTIVE.get(npc); if(zone==11&&r!=null&&r.mouthClosing&&r.token==token)return; if(r==null||(r.token!=token&&!(r.zone==11&&zone==11&&r.mouthUntil>npc.level().getGameTime()))||(r.zone!=zone&&!((r.zone==0||r.zone==12)&&(zone==0||zone==12)))){ r=new Reaction(); r.start=npc.level().getGameTime(); r.token=token; r.identity=npc.getUUID().hashCode(); ACTIVE.put(npc,r); } ACTIVE.put(npc,r); if(zone==11){MOUTHS.put(npc,r); if(!held) r.mouthUntil=0D; else r.mouthClosing=false;} else if(zone!=7&&zone!=0&&zone!=12)MOUTHS.remove(npc); if(r.held&&!held&&r.zone==0&&Double.isNaN(r.released)){r.released=npc.level().getGameTime();r.doubleBlink=npc.getRandom().nextBoolean();} r.token=token; r.zone=zone; r.side=side; r.last=npc.level().getGameTime(); r.held=held; r.tx=x; r.ty=y; r.tz=z; r.faceAt=Double.NaN; r.aimX=aimX; r.aimY=aimY; }
 /**
  * Samples the reaction stored in ACTIVE.
  */
 private static Reaction sample(AbstractClientPlayer npc,float partial){ return sample(npc,ACTIVE.get(npc),partial); }
 /**
  * Removal from each map happens only where this reaction is the mapped value. A reaction with
  * last 100 and no mouth hold expires just after tick 190, and one whose time runs before start
  * also goes.
  */
 private static Reaction sample(AbstractClientPlayer npc,Reaction r,float partial){ if(r==null) return null; double now=(double)npc.level().getGameTime()+partial,age=now-r.start; if(age<0D||now-Math.max(r.last,r.mouthUntil)>90D){ACTIVE.remove(npc,r);MOUTHS.remove(npc,r);return null;} advance(r,now); return r; }
 /** Advances both springs at most once per point in time. */
 static void advance(Reaction r,double now){ if(!Double.isNaN(r.sampled)&&now<=r.sampled)return; r.sampled=now; double age=now-r.start; boolean held=r.held&&now-r.last<=12D; float pulse=(float)(age<18D?Math.sin(Math.PI*age/18D)*Math.exp(-age/18D):0F); r.motion.sample(now,held?r.tx:0F,held?r.ty:0F,(held||r.zone==11?r.tz:0F)+(r.zone==0||r.zone==11||r.zone==12?0F:pulse*.24F)); r.expression.sample(now,r.mouthClosing?0F:((held||(r.zone==11&&now<r.mouthUntil))?1F:pulse),0F,0F); }
 /**
  * Returns original unchanged when no reaction is live.
  */
 public static Map<String,BoneTransform> apply(AbstractClientPlayer npc,Map<String,BoneTransform> original,float partial){ Reaction r=sample(npc,partial); if(r==null)return original; return body(r,original,(double)npc.level().getGameTime()+partial); }
 /**
  * Chooses the body pose by zone; several branches return original itself, not a copy.
  */
 static Map<String,BoneTransform> body(Reaction r,Map<String,BoneTransform> original,double now){
  // Mouth and zone 12 contact leave the body alone.
  if(r.zone==11||r.zone==12) return original;
  // Petting passes the expression weight and the sideways and vertical drag.
  if(r.zone==7) return TouchPose.pet(original,r.expression.x,r.motion.x,r.motion.y);
  // Refusal copies both the map and the body bone before changing them, so original is untouched.
  // The body tips back up to 5 degrees and turns toward side as it withdraws. Otherwise the flinch
  // eases in over 4 ticks and back out from tick 8 over 12.
  if(r.zone==4){ double age=now-r.start; if(r.refusing){ HandResponse.Frame frame=HandResponse.refuse(Double.isNaN(r.stopAge)?now-r.responseStart:r.stopAge); Map<String,BoneTransform> result=new HashMap<>(original); BoneTransform body=result.getOrDefault("body",new BoneTransform()).copy(); body.rx-=5F*frame.weight()*r.expression.x; body.ry+=r.side*5*frame.withdraw()*frame.weight()*r.expression.x; result.put("body",body); return result; } float flinch=FacialExpression.ease(age/4D)*(1F-FacialExpression.ease((age-8D)/12D)); return TouchPose.startled(original,r.expression.x,flinch); }
  // Zone 0 changes only the head and eyes.
  if(r.zone==0) return original;
  // All remaining zones use the generic pose with the full drag vector.
  return TouchPose.apply(original,r.zone,r.side,r.motion.x,r.motion.y,r.motion.z);
 }
 /** Adds touch-driven rotation to the model head. */
 public static void head(AbstractClientPlayer npc,ModelPart head,float partial,FacialPose pose){ if(head==null)return; if(TouchProfile.DATA.facial.enabled&&mouthActive(npc,partial)){ FacialData f=TouchProfile.DATA.facial; if(!f.autoExpressions)return; Reaction mouth=sample(npc,MOUTHS.get(npc),partial); FacialActing acting=InspectionAim.pose(mouth.motion.x*2F,mouth.motion.y*2F); float rad=(float)Math.PI/180F*f.headMotion*Math.max(0F,Math.min(1F,mouth.expression.x)); head.yRot+=acting.headYaw()*rad; head.xRot+=acting.headPitch()*rad; head.zRot+=acting.headRoll()*rad; return; } Reaction r=sample(npc,partial); if(r==null||(r.zone!=0&&r.zone!=4&&r.zone!=7&&r.zone!=11&&r.zone!=12)||head==null)return;
  // Builds a face on the rest pose only to read its head acting. Each axis is turned by that
  // amount times headMotion degrees.
  if(r.zone==4){ FacialData f=TouchProfile.DATA.facial; if(!f.autoExpressions)return; FacialActing a=r.refusing?HandResponse.refusal(FacialPose.rest(f),responseAge(npc,r,partial),r.expression.x,f.emotionStrength,r.side).acting():FacialTouch.sample(FacialPose.rest(f),4,r.side,(double)npc.level().getGameTime()+partial-r.start,r.expression.x,0F,f.emotionStrength).acting(); float rad=(float)Math.PI/180F*f.headMotion; head.xRot+=a.headPitch()*rad; head.yRot+=a.headYaw()*rad; head.zRot+=a.headRoll()*rad; return; }
  // Uses the cached mouthContact frame against the rest pose, so head and face share one frame per
  // time.
  if(r.zone==11){ FacialData f=TouchProfile.DATA.facial; FacialActing a=mouthContact(npc,partial,FacialPose.rest(f)).acting(); float rad=(float)Math.PI/180F*f.headMotion; head.yRot+=a.headYaw()*rad; head.xRot+=a.headPitch()*rad; head.zRot+=a.headRoll()*rad; return; }
  // Capped at 1 but not yet floored at 0.
  float weight=Math.min(1F,r.expression.x);
  // Roll is 3.5 degrees per unit of side plus 1.5 per unit of drag x; pitch is 2 degrees plus drag
  // y. Both are scaled by weight.
  if(r.zone==12){ head.zRot+=(float)Math.toRadians((r.side*3.5F+r.motion.x*1.5F)*weight); head.xRot+=(float)Math.toRadians((2F+r.motion.y)*weight); return; }
  // Only the fixed tilt is weighted; drag adds on top even as the expression fades.
  if(r.zone==7){ head.xRot+=(float)Math.toRadians(9F*weight+r.motion.y*2F); head.zRot+=(float)Math.toRadians(-5F*weight+r.motion.x*4F); return; }
  // Cheek: pull the head toward the pose captured at first touch, turned slightly by the drag.
  if(Float.isNaN(r.cheekHeadYaw)){r.cheekHeadYaw=head.yRot;r.cheekHeadPitch=head.xRot;r.cheekHeadRoll=head.zRot;}
  // Drag strength is the motion vector's length capped at 1.
  float drag=Math.min(1F,(float)Math.sqrt(r.motion.x*r.motion.x+r.motion.y*r.motion.y+r.motion.z*r.motion.z));
  // Shifts the target up to 3 degrees against the sign of side; side 1 at full drag aims 3 degrees
  // below the captured yaw.
  float target=r.cheekHeadYaw-(float)Math.toRadians(3D)*Math.signum(r.side)*drag;
  // Floors the weight so a spring undershoot never pushes the head away from the target.
  weight=Math.max(0F,weight);
  // angleDelta wraps the gap, so a 350-degree difference moves by -10 degrees.
  head.yRot+=angleDelta(target-head.yRot)*weight;
  head.xRot+=angleDelta(r.cheekHeadPitch-head.xRot)*weight;
  head.zRot+=angleDelta(r.cheekHeadRoll-head.zRot)*weight;
 }
 /** Shortest signed angle, so the touch pull approaches from the correct side. */
 private static float angleDelta(float radians){ return (float)Math.atan2(Math.sin(radians),Math.cos(radians)); }
 /** Adds grip drag to the touched breast part. */
 public static void breast(AbstractClientPlayer npc,ModelPart left,ModelPart right,float partial){ Reaction r=sample(npc,partial); if(r==null||r.zone!=4)return; if(r.refusing)return; ModelPart part=r.side<0?right:left; part.xRot+=(float)Math.toRadians(r.motion.y*2F-r.motion.z*2F); part.zRot+=(float)Math.toRadians(-r.motion.x*2F); }
 /** Applies touch-driven pupil size, winks, blinks and gaze; returns whether the frame was changed. */
 public static boolean eyes(AbstractClientPlayer npc,HeadFrame frame,float partial){ Reaction r=sample(npc,partial); if(r==null)return false; float weight=Math.max(0F,Math.min(1F,r.expression.x)); if(r.zone==11||r.zone==12||r.zone==4) return false; if(r.zone==0){ float drag=Math.min(1F,(float)Math.sqrt(r.motion.x*r.motion.x+r.motion.y*r.motion.y+r.motion.z*r.motion.z)); frame.cheek=r.side*weight*(0.25F+0.75F*drag); }
  // For zones 0, 8, 9 and 10, pupils grow as 1-exp(-age/7); at age 7 that is about 0.63, giving a
  // scale near 1.25. After the release time, or last+12, they decay with a 6-tick constant. A
  // double blink suppresses normal blinking for 19 ticks and adds 4-tick pulses at 7 and 14.
  double now=(double)npc.level().getGameTime()+partial; float secondBlink=0F; if(r.zone==0||r.zone==8||r.zone==9||r.zone==10){ float growth=(float)(1D-Math.exp(-Math.max(0D,now-r.start)/7D)); double end=Double.isNaN(r.released)?r.last+12D:r.released; if(now>end)growth=(float)((1D-Math.exp(-Math.max(0D,end-r.start)/7D))*Math.exp(-(now-end)/6D)); frame.pupilScale=1F+0.4F*growth; if(r.doubleBlink){ double age=now-r.released; if(age>=0&&age<19D)frame.blink=0F; secondBlink=blinkPulse(age-7D)+blinkPulse(age-14D); } }
  // Zone 0 winks fully on the touched side (side above 0 is left) and 0.35 on the other side.
  frame.winkLeft=Math.max(frame.winkLeft,weight*(r.zone==7?0.68F:r.zone==0?r.side>0?1F:0.35F:r.zone==4?0.40F:0.36F));
  frame.winkRight=Math.max(frame.winkRight,weight*(r.zone==7?0.68F:r.zone==0?r.side<0?1F:0.35F:r.zone==4?0.40F:0.36F));
  frame.winkLeft=Math.max(frame.winkLeft,secondBlink);
  frame.winkRight=Math.max(frame.winkRight,secondBlink);
  // At full weight, 30% of the prior gaze remains, plus 55% of aim and a little drag.
  frame.gazeX=frame.gazeX*(1F-weight*.7F)+r.aimX*.55F*weight+r.motion.x*.10F;
  frame.gazeY=frame.gazeY*(1F-weight*.7F)+r.aimY*.30F*weight+r.motion.y*.10F;
  // The face follows the new gaze with the same weight.
  if(frame.face!=null){ frame.face.x=frame.face.x*(1F-weight*.7F)+frame.gazeX*weight; frame.face.y=frame.face.y*(1F-weight*.7F)+frame.gazeY*weight; }
  // Reports a change while weight, a second blink or enlarged pupils remain.
  return weight>.01F||secondBlink>0F||frame.pupilScale>1.001F; }
 /**
  * In zone 11 the blush follows the mouth finger at 45%. Other zones use expression when the blush
  * settings respond to that zone, and zone 10 always does.
  */
 public static float blushTarget(AbstractClientPlayer npc,float partial){ Reaction r=sample(npc,partial); if(r==null)return 0F; BlushData d=TouchProfile.DATA.headDynamics.blush; if(r.refusing)return 0F; if(r.zone==11)return MouthResponse.defensive(r.bond)||r.bitten?0F:mouthFinger(npc,partial)*0.45F; return d.respondsTo(r.zone)||r.zone==10?Math.max(0F,Math.min(1F,r.expression.x)):0F; }
 /**
  * Held mouth contact takes precedence and glows at 80% of expression unless defensive or bitten.
  * Otherwise only zones 7, 4 and 10 glow.
  */
 public static float pupilGlowTarget(AbstractClientPlayer npc,float partial){ Reaction mouth=sample(npc,MOUTHS.get(npc),partial); if(mouthHeld(npc))return MouthResponse.defensive(mouth.bond)||mouth.bitten?0F:Math.max(0F,Math.min(1F,mouth.expression.x))*.8F; Reaction r=sample(npc,partial); if(r==null)return 0F; if(r.refusing)return 0F; if(r.zone==11)return 0F; return(r.zone==7||r.zone==4||r.zone==10)?Math.max(0F,Math.min(1F,r.expression.x)):0F; }
 /**
  * blinkPulse is a sin² bump lasting 4 ticks. receive handles only action 4 outside zone 11, and
  * its token mixes the session id hash and touch serial, so each new touch starts a fresh
  * Reaction. Aim y maps (aimY+2.75)/2.25 into 0..1 for zones 0 and 12, so -2.75 gives 0 and -0.5
  * gives 1.
  */
 private static float blinkPulse(double age){if(age<=0||age>=4D)return 0F;return(float)Math.pow(Math.sin(Math.PI*age/4D),2D);} public static void receive(SessionState state){ Minecraft mc=Minecraft.getInstance(); if(state.action!=4||state.zone<0||state.zone==11||mc.level==null)return; if(!(mc.level.getPlayerByUUID(state.recipient().id) instanceof AbstractClientPlayer player))return; int zone=state.reactionZone(); grip(player,31*state.id.hashCode()+state.touchSerial,zone,state.side,state.dragX,state.dragY,state.dragZ,state.touching,Math.max(-1F,Math.min(1F,state.aimX/4F)),(zone==0||zone==12)?Math.max(-1F,Math.min(1F,(state.aimY+2.75F)/2.25F)):0F); input(ACTIVE.get(player),state,mc.level.getGameTime()); }
 /**
  * start and responseStart are set once from the session's elapsed time, so a late first message
  * still lines up. With clock 40, touchStarted 10 and now 500, start is 470. stopAge records the
  * elapsed time at the first released input.
  */
 static void input(Reaction r,SessionState state,double now){ r.zone=state.reactionZone(); r.side=state.side; r.tx=state.dragX; r.ty=state.dragY; r.tz=state.dragZ; r.held=state.touching; r.last=now; double elapsed=Math.max(0L,state.clock-state.touchStarted); if(!r.contextSet){r.start=r.responseStart=now-elapsed;r.contextSet=true;} if(!r.held&&Double.isNaN(r.stopAge))r.stopAge=elapsed; }
 /**
  * Replays the stored contact with held false, so the release goes through grip's normal rules.
  */
 public static void release(SessionState state){ if(state==null||state.action!=4)return; Minecraft mc=Minecraft.getInstance(); if(mc.level==null)return; if(!(mc.level.getPlayerByUUID(state.recipient().id) instanceof AbstractClientPlayer p))return; Reaction r=ACTIVE.get(p); if(r!=null)grip(p,r.token,r.zone,r.side,r.tx,r.ty,r.tz,false,r.aimX,r.aimY); }
 /**
  * Empties both maps, ending every reaction at once.
  */
 public static void clear(){ACTIVE.clear();MOUTHS.clear();}
 /**
  * While held, the hearts' span runs to 12 ticks past the last update; after release it ends at
  * last.
  */
 public static void hearts(AbstractClientPlayer player,PoseStack head,MultiBufferSource buffers,float partial){ Reaction r=sample(player,partial); if(r==null||r.zone!=7)return; double now=(double)player.level().getGameTime()+partial; PetHeartEffect.render(head,buffers,now-r.start,(r.held?r.last+12D:r.last)-r.start,player.getId(),0.9375F,1F,1F); }
}
