/*
 * Runs the client side of player interaction sessions. It takes server updates and keeps a map of
 * session states. It then turns the local player's session into camera, movement, input and
 * rendering overrides. receive routes each update by its kind to other client handlers or stores a
 * SessionState, and catalogReady later replays updates that were parked. Every client tick, the
 * local session is read, and the player is pinned in place during scene or together actions.
 * restore undoes those physics changes once no session applies. Replies go back to the server
 * through send as numbered operations, while the input handlers cancel vanilla input whenever the
 * session owns it.
 */
package pro.lordara.lovsplayer.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.network.PacketDistributor;

import pro.lordara.lovsplayer.Actions;
import pro.lordara.lovsplayer.InteractionServer;
import pro.lordara.lovsplayer.Network;
import pro.lordara.lovsplayer.SessionState;
import pro.lordara.lovsplayer.TouchZones;
import pro.lordara.lovsplayer.anim.Clip;
import pro.lordara.lovsplayer.relationships.AffectionAnimations;

/**
 * SESSIONS is the same object as INDEX, so map writes and forPlayer lookups share one store.
 * oldPhysics and oldGravity are captured only when localLocked turns true, which lets restore put
 * back the player's own values. viewYaw and viewPitch are look offsets used only by the recipient
 * of action 6. lastTouch and lastPet hold game times for rate limits. RENDER_FACING carries
 * rotations from the Pre render event to the Post render event.
 */
@EventBusSubscriber(modid="lovsplayer",value=Dist.CLIENT)public final class InteractionClient{private static final ClientSessions INDEX=new ClientSessions();public static final Map<UUID,SessionState>SESSIONS=INDEX;private static final Map<UUID,Network.Update>PENDING_SESSIONS=new HashMap<>();public static InteractionServer.Invitation invitation;private static boolean pressed,localLocked,oldPhysics,oldGravity;private static float viewYaw,viewPitch;private static final SceneCameraControl SCENE_CAMERA=new SceneCameraControl();private static long lastTouch,lastPet;private static final Map<UUID,float[]>RENDER_FACING=new HashMap<>();private InteractionClient(){}
/**
 * Every key gets the "lovsplayer." prefix, so text("sleep.title") resolves
 * "lovsplayer.sleep.title".
 */
public static MutableComponent text(String key,Object...args){return Component.translatable("lovsplayer."+key,args);}
/**
 * The checks run in this order: affection, then sleep, then any id of 7 or more from the animation
 * library. Only a lower id that is none of these falls through to "lovsplayer.action.<id>".
 */
public static Component action(int id){return Actions.affection(id)?text("affection."+AffectionAnimations.KEYS[AffectionAnimations.index(id)]):Actions.sleep(id)?text("sleep.title"):id>=7?AnimationLibrary.label(id):text("action."+id);}
/**
 * Returns null while there is no player in a world.
 */
public static SessionState local(){var mc=Minecraft.getInstance();return mc.player==null?null:forPlayer(mc.player.getUUID());}
public static SessionState forPlayer(UUID id){return INDEX.forPlayer(id);}
/**
 * When s is non-null, mc.player is also non-null, because local() returned it through the player.
 */
public static boolean locked(){var s=local();return DownedClient.local()!=null||s!=null&&s.controlsMovement(Minecraft.getInstance().player.getUUID());}
public static boolean touchCamera(){var mc=Minecraft.getInstance();var s=local();return mc.player!=null&&mc.level!=null&&s!=null&&s.receivingTouch(mc.player.getUUID(),mc.level.getGameTime());}
/**
 * The command is dropped without notice when there is no server connection. token carries a
 * session or invite id, or Network.NONE.
 */
public static void send(int op,UUID token,int target,int value,float x,float y){var connection=Minecraft.getInstance().getConnection();if(connection!=null)PacketDistributor.sendToServer(new Network.Command(op,token,target,value,x,y));}
/**
 * request sends op 0 with no token. answer sends op 1 to accept or op 2 to decline, and does
 * nothing without an invitation. stop sends op 3 with the session id when the player may stop it;
 * if a session exists but cannot be stopped, nothing is sent and the invitation is not consulted.
 */
public static void request(int target,int action){send(0,Network.NONE,target,action,0,0);}public static void answer(boolean accept){if(invitation!=null)send(accept?1:2,invitation.invite().id(),0,0,0,0);}public static void stop(){var s=local();if(s!=null){if(s.canStop(Minecraft.getInstance().player.getUUID()))send(3,s.id,0,0,0,0);}else if(invitation!=null)send(3,invitation.invite().id(),0,0,0,0);}
/**
 * Unknown kinds are ignored. An "invite" replaces any current invitation. "clear_invite" acts only
 * when its id matches the held invitation, and it also closes an open InvitationScreen. Parked
 * session updates are keyed by id, so a newer one replaces the older; once 128 are parked, further
 * new ids are dropped. For the initiator of action 4, a session with touching false clears
 * pressed. A helping recipient has its pause screen closed.
 */
public static void receive(Network.Update update){switch(update.kind()){case"relationship"->RelationshipClient.receive(update.json());case"help_favorite"->HelpFavoriteClient.receive(update.json());case"downed"->DownedClient.receive(update.json());case"downed_end"->DownedClient.remove(update.json());case"catalog_begin"->AnimationLibrary.begin(update.json());case"catalog_end"->AnimationLibrary.finish(update.json());case"appearance"->AppearanceClient.receive(update.json());case"invite"->invitation=Clip.JSON.fromJson(update.json(),InteractionServer.Invitation.class);case"clear_invite"->{var id=Clip.JSON.fromJson(update.json(),UUID.class);if(invitation!=null&&invitation.invite().id().equals(id)){invitation=null;if(Minecraft.getInstance().screen instanceof InvitationScreen)Minecraft.getInstance().setScreen(null);}}
// custom-animation sessions are held back until their clip is in the catalog
case"session"->{var state=Clip.JSON.fromJson(update.json(),SessionState.class);if(state.action>=7&&!Actions.sleep(state.action)&&(!AnimationLibrary.ready()||!Clip.hasCustom(state.action))){if(PENDING_SESSIONS.size()<128)PENDING_SESSIONS.put(state.id,update);break;}var previous=SESSIONS.get(state.id);var level=Minecraft.getInstance().level;if(level!=null)state.bindClient(previous,level.getGameTime());SESSIONS.put(state.id,state);TogetherClient.receive(state);PlayerTouchReaction.receive(state);var player=Minecraft.getInstance().player;if(player!=null&&state.action==4&&state.initiator().id.equals(player.getUUID())&&!state.touching)pressed=false;if(player!=null&&state.helping&&state.recipient().id.equals(player.getUUID())&&Minecraft.getInstance().screen instanceof PauseScreen)Minecraft.getInstance().setScreen(null);SleepTogetherClient.receive(state);AffectionClient.receive(state);}
// The id is removed from both pending and active sessions, and release gets whatever was active,
// which may be null. Local lock and press state reset only when no local session remains, so a
// stop for another player's session leaves the local lock intact.
case"stop"->{var id=Clip.JSON.fromJson(update.json(),UUID.class);PENDING_SESSIONS.remove(id);PlayerTouchReaction.release(SESSIONS.remove(id));TogetherClient.clear(id);if(local()==null){pressed=false;restore();}}
default->{}}}
/**
 * The values are copied and the map is cleared before replaying, because receive can park an
 * update again if its clip is still missing. Writing into the map being iterated would throw
 * ConcurrentModificationException.
 */
public static void catalogReady(){var pending=List.copyOf(PENDING_SESSIONS.values());PENDING_SESSIONS.clear();for(var update:pending)receive(update);}
/**
 * Physics are written back only when localLocked is set, since the saved values are valid only
 * after a capture. The view offsets and scene camera reset in every case.
 */
private static void restore(){var mc=Minecraft.getInstance();if(localLocked&&mc.player!=null){mc.player.noPhysics=oldPhysics;mc.player.setNoGravity(oldGravity);}localLocked=false;viewPitch=0;viewYaw=0;SCENE_CAMERA.clear();}
/**
 * Returns true when the mouse motion is consumed. Receiving a touch swallows all motion. For the
 * recipient of action 6, motion is scaled by 0.13 and clamped to ±60 yaw and ±45 pitch; for
 * example, x=100 turns viewYaw by 13 degrees. Otherwise the scene camera decides.
 */
public static boolean mouse(double x,double y){if(DownedClient.mouse(x,y))return true;var s=local();if(s==null||Minecraft.getInstance().screen!=null)return false;var mc=Minecraft.getInstance();if(s.receivingTouch(mc.player.getUUID(),mc.level.getGameTime()))return true;var first=mc.options.getCameraType().isFirstPerson();if(first&&ScenePetClient.mouse(x,y))return true;if(s.action==6&&s.recipient().id.equals(mc.player.getUUID())){viewYaw=Mth.clamp(viewYaw+(float)x*.13f,-60,60);viewPitch=Mth.clamp(viewPitch+(float)y*.13f,-45,45);return true;}return SCENE_CAMERA.mouse(s,mc.player.getUUID(),first,mc.player.getYRot(),mc.player.getXRot(),x,y);}
/**
 * A downed player overrides everything else. In third person, only the scene camera may change
 * angles. In first person, touch receiving comes next. No override applies with no session, with
 * actions 4 or 5, with action 6 for a non-recipient, or with an inactive scene. Action 6 adds the
 * mouse offsets to the together eye, and other actions pass the eye angles to the scene camera.
 */
@SubscribeEvent public static void camera(ViewportEvent.ComputeCameraAngles event){var mc=Minecraft.getInstance();var s=local();if(mc.player==null)return;if(DownedClient.local()!=null){if(mc.options.getCameraType().isFirstPerson()){var view=AvatarRenderer.downedEye(mc.player,(float)event.getPartialTick()).angles();event.setYaw(view.x);event.setPitch(view.y);event.setRoll(view.z);}else DownedClient.camera(event);return;}if(!mc.options.getCameraType().isFirstPerson()){var view=SCENE_CAMERA.angles(s,mc.player.getUUID(),false,null,event.getYaw(),event.getPitch());if(view!=null){event.setYaw(view.x);event.setPitch(view.y);event.setRoll(0);}return;}if(touchCamera()){var touch=AvatarRenderer.touchEye(mc.player,(float)event.getPartialTick()).angles();event.setYaw(touch.x);event.setPitch(touch.y);event.setRoll(touch.z);return;}if(s==null||s.action==4||s.action==5||s.action==6&&!s.recipient().id.equals(mc.player.getUUID())||Actions.scene(s.action)&&!s.sceneActive(mc.player.getUUID()))return;var partial=(float)event.getPartialTick();var eye=s.action==6?AvatarRenderer.togetherEye(mc.player,s,partial):AvatarRenderer.eye(mc.player,s,partial);var view=s.action==6?SceneViewRotation.look(eye.angles(),viewYaw,viewPitch):SCENE_CAMERA.angles(s,mc.player.getUUID(),true,eye.angles(),event.getYaw(),event.getPitch());event.setYaw(view.x);event.setPitch(view.y);event.setRoll(view.z);}
/**
 * Without a world, the state is wiped, though parked sessions are kept. All open-key presses are
 * drained each tick, and each press takes the first matching branch: stop the session, handle the
 * invitation, open relationships, help a downed player with op 10, use a bed, or open the wheel.
 * Together recipients and scene actors save their physics once, lose gravity, and are set to the
 * scripted position every tick. A paused scene initiator sends pet input at most every 2 ticks. A
 * held touch is released when a screen opens or focus is lost, and otherwise repeats op 4 value 2
 * every 3 ticks.
 */
@SubscribeEvent public static void tick(ClientTickEvent.Post event){var mc=Minecraft.getInstance();if(mc.player==null||mc.level==null){restore();DownedClient.clear();SESSIONS.clear();invitation=null;pressed=false;return;}DownedClient.tick();long now=mc.level.getGameTime();ScenePetClient.prune();if(invitation!=null&&now>=invitation.invite().expires())invitation=null;var s=local();for(;PlayerKeys.consumeOpen();){if(mc.screen!=null||DownedClient.local()!=null||!mc.player.isAlive()||mc.player.isSpectator())continue;if(s!=null){if(s.paused&&s.initiator().id.equals(mc.player.getUUID()))continue;stop();continue;}if(invitation!=null){if(invitation.incoming())mc.setScreen(new InvitationScreen());else stop();continue;}if(RelationshipClient.incoming()||RelationshipClient.incomingChange()){mc.setScreen(new RelationshipScreen(null,-1));continue;}var downed=DownedClient.nearby();if(downed!=null){send(10,Network.NONE,downed.getId(),0,0,0);continue;}var target=target();if(BedSleepClient.nearby()!=null&&(target==null||BedSleepClient.lookingAtBed())){BedSleepClient.open(null,target==null?-1:target.getId());continue;}mc.setScreen(new WheelScreen(target==null?-1:target.getId(),target==null?mc.player.getName().getString():target.getName().getString()));}if(s==null){restore();return;}if(Actions.together(s.action)){mc.player.setSprinting(false);mc.options.keySprint.setDown(false);if(s.recipient().id.equals(mc.player.getUUID())){if(!localLocked){localLocked=true;oldPhysics=mc.player.noPhysics;oldGravity=mc.player.isNoGravity();}mc.player.noPhysics=s.action==6;mc.player.setNoGravity(true);mc.player.setDeltaMovement(Vec3.ZERO);var pos=TogetherClient.position(s,mc.player,0);mc.player.setPos(pos.x,pos.y,pos.z);mc.player.yBodyRot=TogetherClient.yaw(s,mc.player,0);mc.player.fallDistance=0;}return;}if(Actions.scene(s.action)){if(!s.sceneActive(mc.player.getUUID())){restore();return;}if(!localLocked){localLocked=true;oldPhysics=mc.player.noPhysics;oldGravity=mc.player.isNoGravity();}mc.player.noPhysics=true;mc.player.setNoGravity(true);mc.player.setDeltaMovement(Vec3.ZERO);mc.player.fallDistance=0;var actor=s.actor(mc.player.getUUID());var time=s.time(now,0);var joinTime=s.joinTime(now,0);var pos=s.target(actor,time,joinTime);mc.player.setPos(pos.x,pos.y,pos.z);var yaw=s.heading(actor,time,joinTime);mc.player.setYRot(yaw);mc.player.yBodyRot=yaw;mc.player.setYHeadRot(yaw);if(s.paused&&s.initiator().id.equals(mc.player.getUUID())&&now-lastPet>=2){lastPet=now;ScenePetClient.input(s);}return;}if(s.receivingTouch(mc.player.getUUID(),now)){mc.player.setYRot(s.touchHeadYaw);mc.player.setYHeadRot(s.touchHeadYaw);mc.player.yBodyRot=s.touchBodyYaw;mc.player.setXRot(s.touchPitch);}if(pressed&&(mc.screen!=null||!mc.isWindowActive())){pressed=false;send(4,s.id,0,0,0,0);}if(pressed&&s.touching&&now-lastTouch>=3){lastTouch=now;send(4,s.id,0,2,0,0);}}
/**
 * Casts 3 blocks from the eye. The block hit sets the starting best distance, so players behind
 * walls lose; with no block hit it is the end point, 9 squared. Boxes are grown by 0.1, and the
 * nearest living, non-spectator, non-downed other player wins.
 */
private static AbstractClientPlayer target(){var mc=Minecraft.getInstance();var eye=mc.player.getEyePosition();var end=eye.add(mc.player.getLookAngle().scale(3));var block=mc.level.clip(new ClipContext(eye,end,ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,mc.player));double best=eye.distanceToSqr(block.getLocation());AbstractClientPlayer result=null;for(var player:mc.level.players()){if(player==mc.player||!player.isAlive()||player.isSpectator()||DownedClient.get(player.getUUID())!=null)continue;var hit=player.getBoundingBox().inflate(.1).clip(eye,end);if(hit.isPresent()&&eye.distanceToSqr(hit.get())<best){best=eye.distanceToSqr(hit.get());result=player;}}return result;}
/**
 * Returns a zone only for the initiator of action 4, testing the recipient with the slim flag
 * taken from their skin model.
 */
public static TouchZones.Hit touchHit(){var mc=Minecraft.getInstance();var s=local();if(s==null||s.action!=4||!s.initiator().id.equals(mc.player.getUUID()))return null;var target=mc.level.getPlayerByUUID(s.recipient().id);if(target instanceof AbstractClientPlayer other)return TouchZones.pick(target,Map.of(),mc.player.getEyePosition(),mc.player.getLookAngle(),other.getSkin().model()==PlayerSkin.Model.SLIM);return null;}
/**
 * A downed player with no screen open loses all clicks. In scene or together actions every click
 * is cancelled. A right press by the initiator who is waiting for a join sends op 7, and a left
 * press sends op 9 with the loop pass when a repeat is allowed. In touch, an attack press that
 * misses or has an item in hand is still cancelled but starts nothing.
 */
@SubscribeEvent public static void click(InputEvent.MouseButton.Pre event){if(DownedClient.local()!=null&&Minecraft.getInstance().screen==null){event.setCanceled(true);return;}var mc=Minecraft.getInstance();var s=local();if(s==null||mc.screen!=null)return;if(Actions.scene(s.action)||Actions.together(s.action)){event.setCanceled(true);if(s.waitingForJoin&&s.initiator().id.equals(mc.player.getUUID())&&event.getButton()==1&&event.getAction()==1)send(7,s.id,0,0,0,0);if(event.getButton()==0&&event.getAction()==1&&s.canRepeat(mc.player.getUUID()))send(9,s.id,0,s.loop.pass,0,0);return;}if(!s.initiator().id.equals(mc.player.getUUID())||!mc.options.keyAttack.matchesMouse(event.getButton()))return;event.setCanceled(true);if(event.getAction()==1&&mc.player.getMainHandItem().isEmpty()&&touchHit()!=null){pressed=true;send(4,s.id,0,1,0,0);}else if(event.getAction()==0){pressed=false;send(4,s.id,0,0,0,0);}}
/**
 * Scrolling is always cancelled for the touch initiator. The zone is the one being touched, or
 * else the one aimed at. Zones 0 and 12 send 1 - mode, so mode 0 sends 1.
 */
@SubscribeEvent public static void scroll(InputEvent.MouseScrollingEvent event){var s=local();var mc=Minecraft.getInstance();if(s==null||s.action!=4||mc.screen!=null||!s.initiator().id.equals(mc.player.getUUID()))return;event.setCanceled(true);var hit=touchHit();int zone=s.touching?s.zone:hit==null?-1:hit.zone();if((zone==0||zone==12)&&event.getScrollDeltaY()!=0)send(5,s.id,0,1-s.mode,0,0);}
/**
 * Movement is fully zeroed when locked. Together actions that are not locked scale steering, so a
 * forward impulse of 1 becomes 0.75.
 */
@SubscribeEvent public static void input(MovementInputUpdateEvent event){var s=local();var input=event.getInput();if(locked()){input.forwardImpulse=0;input.leftImpulse=0;input.shiftKeyDown=false;input.jumping=false;input.right=input.left=input.down=input.up=false;}else if(s!=null&&Actions.together(s.action)){input.leftImpulse*=.75f;input.forwardImpulse*=.75f;}}
/**
 * Both current and previous rotations are set to the scripted heading so interpolation doesn't
 * blend toward the real facing. Rotations are saved only when overwritten, so Post skips other
 * players.
 */
@SubscribeEvent public static void renderPlayer(RenderPlayerEvent.Pre event){if(AvatarRenderer.render(event))return;var player=event.getEntity();var s=forPlayer(player.getUUID());if(s==null||!s.sceneActive(player.getUUID()))return;RENDER_FACING.put(player.getUUID(),new float[]{player.yBodyRot,player.yBodyRotO,player.yHeadRot,player.yHeadRotO});var yaw=s.actor(player.getUUID()).heading(s.action,s.time(player.level().getGameTime(),(float)event.getPartialTick()));player.yHeadRotO=yaw;player.yHeadRot=yaw;player.yBodyRotO=yaw;player.yBodyRot=yaw;}
/**
 * remove makes each saved set of rotations apply exactly once.
 */
@SubscribeEvent public static void renderedPlayer(RenderPlayerEvent.Post event){var player=event.getEntity();var angles=RENDER_FACING.remove(player.getUUID());if(angles==null)return;player.yBodyRot=angles[0];player.yBodyRotO=angles[1];player.yHeadRot=angles[2];player.yHeadRotO=angles[3];}
/**
 * Opening the pause menu either is refused, when the session can't be stopped, or stops the
 * session and lets the menu open.
 */
@SubscribeEvent public static void screen(ScreenEvent.Opening event){var s=local();if(s==null||!(event.getNewScreen()instanceof PauseScreen))return;if(!s.canStop(Minecraft.getInstance().player.getUUID())){event.setCanceled(true);return;}stop();}
/**
 * Clears every client cache, including parked sessions and the animation catalog, so nothing
 * carries into the next connection.
 */
@SubscribeEvent public static void logout(ClientPlayerNetworkEvent.LoggingOut event){restore();BedSleepClient.clear();DownedClient.clear();HelpFavoriteClient.clear();SESSIONS.clear();PENDING_SESSIONS.clear();AnimationLibrary.clear();RENDER_FACING.clear();TogetherClient.clear();invitation=null;pressed=false;lastTouch=0;lastPet=0;PlayerAnimation.clear();AppearanceClient.clear();AvatarRig.clear();}
/**
 * HUD layers are drawn only while the GUI is visible and no screen is open.
 */
@SubscribeEvent public static void hud(RenderGuiEvent.Post event){var mc=Minecraft.getInstance();if(mc.player==null||mc.options.hideGui||mc.screen!=null)return;InteractionHud.render(event.getGuiGraphics());SceneStaminaHud.render(event.getGuiGraphics(),event.getPartialTick().getGameTimeDeltaPartialTick(false));DownedClient.hud(event.getGuiGraphics());BedSleepClient.hud(event.getGuiGraphics());}
@SubscribeEvent public static void hand(RenderHandEvent event){AvatarRenderer.walkHand(event);}
/**
 * The vanilla crosshair is hidden for the initiator of action 4.
 */
@SubscribeEvent public static void crosshair(RenderGuiLayerEvent.Pre event){var s=local();var mc=Minecraft.getInstance();if(s!=null&&s.action==4&&s.initiator().id.equals(mc.player.getUUID())&&event.getName().equals(VanillaGuiLayers.CROSSHAIR))event.setCanceled(true);}
}
