/*
 * Builds a landscape part with a yellow ball marker and a Spine-animated old man who walks around
 * the landscape's navigation graph. doAfterAttach places the ball and starts an asynchronous
 * skeleton load. On success, LoadListener wraps the skeleton in a CharacterActor, hooks up
 * tap-driven skin cycling and runs a WalkController script on it. WalkController is a state
 * machine: doTick advances the current mode, and when a mode ends it re-enters def, which starts
 * the next (type, argument) command from a queue that fillCmdQueue refills. Track 0 plays the main
 * walk or rotation clip, while track 1 fades in a diagonal walk clip according to the segment's
 * on-screen angle.
 */
package app.oldman

import character.CharacterActor
import content.SpineContent
import font.FontManager
import framebuffer.Vec2
import framebuffer.Vec3
import math.MathUtil
import navigation.NavGraph
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.gl.actor.ActorScript
import rs.lib.mp.pixi.Circle
import rs.lib.mp.pixi.InteractionEvent
import app.spine.SpineLoadTask
import app.spine.SpineSkeleton
import spine.SpineTrack
import text.TextFieldFactory
import text.TextStyle
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import yo.lib.mp.gl.landscape.core.LandscapePart
import yo.lib.mp.gl.landscape.core.LandscapeView
import java.util.LinkedList
import kotlin.math.exp
import kotlin.random.Random

class OldManPart(path: String, nav: NavGraph): LandscapePart(path) {
    /**
     * Created in doAfterAttach. oldman is assigned only by LoadListener after a successful load.
     */
    lateinit var ball: LandscapeActor
    lateinit var oldman: SpineSkeleton

    override fun doAfterAttach() {
        super.doAfterAttach()
        val logo = Circle()
        logo.setColor(0xffff00)
        val radius = 20f
        logo.setRadius(radius)
        // The label below uses the same pivotY, so the text sits at the same height as the circle.
        logo.pivotY = logo.radius
        ball = LandscapeActor(view, logo)
        ball.name = "ball"
        ball.setZOrderUpdateEnabled(true)

        val format = TextStyle(FontManager.defaultFont, 15)
        val text = TextFieldFactory.create(format)
        text.setText("")
        text.setX(10f)
        text.pivotY = logo.pivotY
        ball.addChild(text)

        container.addChild(ball)

        // With radius 20 this puts the ball at worldZ 210.
        ball.worldZ = radius * 10.5f
        ball.worldX = 0f
        ball.setWorldY(0f)

        val loadTask = SpineLoadTask(renderer, "landscape/village2/man")
        // The listener is added before start, so the finish signal already has a receiver when it
        // fires.
        loadTask.onFinishSignal.addListener(LoadListener(loadTask, this))
        loadTask.start()
    }

    // Each tap switches the old man to the next skin.
    private val tapListener = object : EventListener<InteractionEvent> {
        private var counter = 0
        override fun onEvent(event: InteractionEvent?) {
            // The counter steps through five skins. The first tap picks "holyday", which
            // LoadListener has already set, so only the second tap changes the visible skin.
            when(counter++ % 5) {
                0 -> oldman.skeleton.setSkin("holyday")
                1 -> oldman.skeleton.setSkin("naked_flowers")
                2 -> oldman.skeleton.setSkin("naked_grey")
                3 -> oldman.skeleton.setSkin("naked_strip")
                4 -> oldman.skeleton.setSkin("normal")
            }
        }
    }

    private class LoadListener(private val task: SpineLoadTask, private val part: OldManPart): EventListener<Event> {
        override fun onEvent(event: Event?) {
            // On a failed load the tap listener is never attached, so tapListener never reads the
            // uninitialized oldman.
            if (!task.isSuccess) return
            // Throws IllegalStateException if the task reports success but has no skeleton.
            val spine = checkNotNull(task.skeleton)
            spine.skeleton.setSkin("holyday")
            val content = SpineContent(spine)
            content.setDefaultAnimation("walk_normal")
            val oldmanActor = CharacterActor(part.view, content)
            oldmanActor.name = "oldman"
            oldmanActor.setZOrderUpdateEnabled(true)
            oldmanActor.setScale(0.5f)
            oldmanActor.worldX = 0f
            oldmanActor.worldZ = 400f
            oldmanActor.updateHitRect()
            oldmanActor.setHitRectVisible(true)
            oldmanActor.onTap.add(part.tapListener)

            // The controller's initializers read view.landscape.navGraph through checkNotNull, so
            // constructing it throws if the landscape has no nav graph.
            val controller = WalkController(oldmanActor, part.view)
            oldmanActor.runScript(controller)
            part.container.addChild(oldmanActor)
            // oldman must be set before any tap, because tapListener dereferences it.
            part.oldman = spine

            // Sets 0.1 as the default mix time used between this skeleton's animations.
            spine.setDefaultMix(0.1f)
        }

    }

    class WalkController (
        private val obj: CharacterActor,
        private val view: LandscapeView
    ) : ActorScript(obj) {
        private val spine = actor.content as SpineSkeleton
        private val nav = checkNotNull(view.landscape.navGraph)

        /**
         * Holds one of modeWalk, modeRotate, modeDrop, modeStretch or def. def means the next
         * queued command should be started.
         */
        private var mode = def
        private var facing = sideNormal
        /**
         * Names of the clips last put on tracks 0 and 1. switchAnim and switchDiagAnim compare
         * against them, so a clip that is already playing is not restarted.
         */
        private var currentAnim = ""
        private var currentDiagAnim = ""

        /**
         * Pairs of (command type, argument). The argument is a nav vertex id for walks and a
         * rotation target for rotates.
         */
        private val cmdQueue = LinkedList<Pair<Int, Int>>()
        private lateinit var currentCmd: Pair<Int, Int>
        private var velocity = Vec2(0f)
        /**
         * The start point of the current walk segment, captured when modeWalk is entered. Walk
         * progress is measured from it.
         */
        private var target = Vec2(0f)
        private var elapsed = 0f

        private lateinit var animTrack: SpineTrack
        private var blendTrack: SpineTrack? = null
        /**
         * blendTime ramps from 0 to 1 seconds and scales track 1's alpha.
         */
        private var blendTime = 0f
        private var turnTime = 0f
        override fun doStart() {
            (actor.content as SpineSkeleton).let {
                it.setAutoUpdate(true)
                it.skeleton.setScale(1f)
            }
            actor.vx = 0f
            actor.setInteractive(true)
            actor.setZOrderUpdateEnabled(true)

            // Facing is reset before the first command, so fillCmdQueue plans rotations starting
            // from sideNormal.
            facing = sideNormal
            enterMode(def)
        }

        override fun doTick(t: Long) {
            // t is in milliseconds. For example, 16 ms gives dt 0.016 s.
            val dt = t * 0.001f
            elapsed += dt

            when(mode) {
                modeWalk -> {
                    // Only walk commands (type 0) drive modeWalk.
                    if (currentCmd.first != 0) return
                    val pos1 = Vec2(actor.worldX, actor.worldZ)
                    val pos2 = nav.getVertex(currentCmd.second)!!.position
                    val vDelta = pos2.sub(target)
                    // Progress of the walk along the segment from target to pos2
                    val s = vDelta.dot(pos1.sub(target))/vDelta.dot(vDelta)
                    val segmentDir = computeOffset(target, pos2).normalized()
                    // The screen-space angle is scaled by 2/π, so a quarter turn gives 1.
                    // smoothStep over 0 to 0.5 then turns it into the diagonal blend weight.
                    val angle = segmentDir.angle() * 2/Math.PI.toFloat()
                    val normAngle = MathUtil.smoothStep(angle, 0f, 0.5f)
                    // s reaches 1 once the actor passes the perpendicular through pos2.
                    // Re-entering def then starts the next command.
                    if (s >= 1f) {
                        enterMode(def)
                    } else {
                        val trgDir = pos2.sub(pos1).normalized()
                        // The far flag selects maxVel1 or maxVel2 as the top speed in steer.
                        steer(trgDir.mul(100f), 2f, dt, segmentDir.y > -0.1f)
                        // Both branches work the same way. When segmentDir.y is -0.1 or less, the
                        // "from" variants of the diagonal clip are used.
                        if (segmentDir.y > -0.1f) {
                            if (mode == modeWalk) {
                                switchAnim(if (facing == sideNormal) walkNormalAnim else walkFlipAnim)
                                val switched = switchDiagAnim(if (facing == sideNormal) walkDiagNormalAnim else walkDiagFlipAnim)
                                if (switched) {
                                    // Aligns the new diagonal clip with track 0's time, so both
                                    // cycles stay in step.
                                    blendTrack?.setTrackTime(animTrack.trackTime)
                                }
                            }
                            if (blendTrack != null) {
                                // alpha is blendTime times normAngle. For example, 0.5 s into the
                                // segment with normAngle 0.8 gives alpha 0.4.
                                blendTime = MathUtil.clamp(blendTime + dt, 0f, 1f)
                                blendTrack?.setAlpha(blendTime * normAngle)
                            } else {
                                spine.animationState.clearTrack(1)
                            }
                        } else {
                            if (mode == modeWalk) {
                                switchAnim(if (facing == sideNormal) walkNormalAnim else walkFlipAnim)
                                val switched = switchDiagAnim(if (facing == sideNormal) walkDiagNormalFromAnim else walkDiagFlipFromAnim)
                                if (switched) {
                                    blendTrack?.setTrackTime(animTrack.trackTime)
                                }
                            }
                            if (blendTrack != null) {
                                blendTime = MathUtil.clamp(blendTime + dt, 0f, 1f)
                                blendTrack?.setAlpha(blendTime * normAngle)
                            } else {
                                spine.animationState.clearTrack(1)
                            }
                        }
                    }
                }
                modeRotate -> {
                    // Blend and turn timers are zeroed on every rotate tick, so the diagonal fade
                    // restarts from 0 on the next walk.
                    blendTime = 0f
                    turnTime = 0f
                    animTrack.setMixDuration(1f)
                    blendTrack?.setMixDuration(1f)
                    // A zero direction with power 4 only damps velocity, so the actor slides to a
                    // stop while the one-shot rotation clip plays.
                    steer(Vec2(0f), 4f, dt, true)
                    if (animTrack.isComplete) {
                        enterMode(def)
                    }
                }
                // Both modes wait for their non-looping clip on track 0 to finish, then return to
                // def.
                modeDrop,
                modeStretch -> {
                    if (animTrack.isComplete) {
                        enterMode(def)
                    }
                }
            }
        }

        /**
         * Integrates a damped world-space velocity. It then moves the actor in screen space: the
         * speed depends on the on-screen heading, the depth scale and the velocity's share of
         * maxVel. Finally it projects the result back to world x and z.
         */
        private fun steer(trgDirection: Vec2, trgPower: Float, dt: Float, far: Boolean) {
            // Adds the steering input, then damps by exp(-trgPower*dt). For example, power 2 at dt
            // 0.016 keeps about 96.8% of the velocity; modeRotate passes a zero direction with power 4,
            // so the actor coasts to a stop.
            velocity = velocity.add(trgDirection.mul(dt)).mul(exp(-trgPower*dt).toFloat())
            // Caps the velocity length at maxVel (50).
            velocity.limit(maxVel)
            // A squared length of 1e-6 or less means a speed of at most 0.001, which is treated as
            // standing still.
            if (actor.worldX > 10000 || velocity.lengthSquared() <= 1e-6f) return
            val pos = Vec2(actor.worldX, actor.worldZ)
            val trg = pos.add(velocity.mul(dt))
            val v1 = toPlane(pos)
            val v2 = toPlane(trg).sub(v1)
            // Skips the move when the projected step is too short to normalize.
            if (v2.lengthSquared() <= 1e-6f) return
            v2.normalize()
            val angle = v2.angle()
            val angleNorm = angle*2f/Math.PI.toFloat()
            val baseSpeedP = MathUtil.smoothStep(angleNorm, 0f, 0.5f)
            // Blends from minVel1 toward maxVel1 or maxVel2 by the heading weight, so at weight 1
            // the top speed is 22 or 25.
            val baseSpeed = if (far) MathUtil.lerp(minVel1, maxVel1, baseSpeedP) else MathUtil.lerp(minVel1, maxVel2, baseSpeedP)
            val verticalFactor = view.projector.scaleForZ(pos.y)
            // Example: baseSpeed 30, depth scale 0.5 and velocity length 25 give 30 × 0.5 × 0.5 =
            // 7.5 screen units per second.
            val speed = baseSpeed * verticalFactor * (velocity.length() / maxVel)
            val v3 = v1.add(v2.mul(dt).mul(speed))
            // Only x and z of the projected point are applied. The y from worldYForScreen is not
            // used.
            val newPos = projectPoint(v3)
            actor.worldX = newPos.x
            actor.worldZ = newPos.z
        }

        /**
         * Records the outgoing mode before switching, because the def branch passes it on through
         * applyCommand.
         */
        private fun enterMode(value: Int) {
            val prevMode = mode
            mode = value
            elapsed = 0f
            when(mode) {
                modeWalk -> {
                    // Returns before target is set when the current command is not a walk.
                    if (currentCmd.first != 0) return
                    target = Vec2(actor.worldX, actor.worldZ)
                    // Clips are restarted only when coming from another mode, so chained path
                    // segments keep one walk cycle.
                    if (prevMode != modeWalk) {
                        switchAnim(if (facing == sideNormal) walkNormalAnim else walkFlipAnim)
                        blendTime = 0f
                        turnTime = 0f
                        val diagAnim = if (facing == sideNormal) walkDiagNormalAnim else walkDiagFlipAnim
                        switchDiagAnim(diagAnim)
                    }
                }
                modeRotate -> {
                    val nextAnim = if (facing == sideNormal) walkNormalAnim else walkFlipAnim
                    // Advances the animation state by zero time before the rotation clip is
                    // queued, but only when the walk clip for the new facing differs from
                    // currentAnim.
                    if (nextAnim != currentAnim) spine.animationState.update(0f)
                    // facing has already been updated by applyCommand, so turning to sideFlip plays
                    // the normal-to-flip rotation.
                    currentAnim = if (facing == sideFlip) rotNormalToFlipAnim else rotFlipToNormalAnim
                    // The clip is non-looping, and its completion ends modeRotate in doTick.
                    animTrack = spine.playAnimation(0, currentAnim, false, false)
                    animTrack.setTimeScale(0.9f)
                    animTrack.setMixDuration(1f)
                    blendTrack?.setMixDuration(1f)
                    // Dropping the reference stops doTick from changing track 1's alpha until
                    // switchDiagAnim creates a new track.
                    blendTrack = null
                }
                modeDrop -> {
                    // Zeroing velocity means the next walk accelerates from rest.
                    velocity = Vec2(0f)
                    animTrack = spine.playAnimation(0, dropAnim, false, false)
                }
                def -> {
                    if (cmdQueue.isEmpty()) {
                        fillCmdQueue()
                        if (cmdQueue.isEmpty()) return
                    }
                    // currentCmd must be assigned before applyCommand, because the nested
                    // enterMode(modeWalk) reads currentCmd.first; the command leaves the queue only
                    // after it has started.
                    currentCmd = cmdQueue.first
                    applyCommand(currentCmd, prevMode)
                    cmdQueue.removeFirst()
                }
                modeStretch -> {
                    velocity = Vec2(0f)
                    animTrack = spine.playAnimation(0, stretchAnim, false, false)
                    // Plays the stretch at half speed. Completion returns to def.
                    animTrack.setTimeScale(0.5f)
                }
            }
        }

        // Commands are (type, argument) pairs: walk to a vertex, stretch, or turn to a side.
        private fun fillCmdQueue() {
            if (Random.nextInt(1) == 0) {
                // Each path vertex after the first becomes a walk command. A rotate is inserted
                // when the horizontal sign of the on-screen offset changes. Example: facing
                // sideNormal with offsets x = -5 and then +3 queues walk, rotate to flip, walk.
                var pos1 = Vec2(actor.worldX, actor.worldZ)
                var side = facing
                // Starts from the actor's current position. The first returned vertex never gets a
                // walk command.
                val pathVertices = nav.findPath(pos1).toList()
                for(i in 1 until pathVertices.size) {
                    val pos2 = nav.getVertex(pathVertices[i])!!.position
                    val vec = computeOffset(pos1, pos2)
                    // A segment with vec.x equal to 0 counts as sideFlip.
                    val nextSide = if (vec.x < 0) sideNormal else sideFlip
                    if (side != nextSide) {
                        val rotModeNext = if (vec.x < 0) rotToNormal else rotToFlip
                        cmdQueue.add(Pair(cmdRotate, rotModeNext))
                        side = nextSide
                    }
                    cmdQueue.add(Pair(cmdWalk, pathVertices[i]))
                    pos1 = pos2
                }
            } else {
                if (facing == sideNormal) {
                    cmdQueue.add(Pair(cmdRotate, rotToFlip))
                }
                cmdQueue.add(Pair(cmdStretch, 0))
            }
        }

        /**
         * A command type that matches no branch changes nothing, and mode stays def.
         */
        private fun applyCommand(command: Pair<Int, Int>, prevMode: Int) {
            val cmd = command.first
            when(cmd) {
                cmdWalk -> {
                    // Restores prevMode so the nested enterMode sees the mode that ran before def.
                    // For consecutive walk commands that is modeWalk, so the walk animation is not
                    // restarted between path segments.
                    mode = prevMode
                    enterMode(modeWalk)
                }
                cmdStretch -> {
                    mode = prevMode
                    enterMode(modeStretch)
                }
                cmdRotate -> {
                    // rotToFlip turns to sideFlip. Any other argument turns to sideNormal.
                    val newFacing = if (command.second == rotToFlip) sideFlip else sideNormal
                    facing = newFacing
                    mode = prevMode
                    enterMode(modeRotate)
                }
            }
        }

        /**
         * Returns true only when a different clip starts. Walk clips loop on track 0 at 0.9 speed.
         */
        private fun switchAnim(anim: String): Boolean {
            if (anim == currentAnim) return false
            currentAnim = anim
            animTrack = spine.playAnimation(0, currentAnim, true, false)
            animTrack.setTimeScale(0.9f)
            return true
        }

        private fun switchDiagAnim(anim: String): Boolean {
            if (anim == currentDiagAnim) return false
            currentDiagAnim = anim
            // Uses the animation state directly on track 1. The clip starts invisible and is faded
            // in by doTick through blendTime.
            blendTrack = spine.animationState.setAnimation(1, currentDiagAnim, true)
            blendTrack?.setAlpha(0f)
            return true
        }

        /**
         * Maps world (x, z) to Vec3(x, 0, z), so both offsets are measured on the ground plane in
         * screen space.
         */
        private fun computeOffset(pos1: Vec2, pos2: Vec2): Vec2 {
            val plane1 = view.projector.project(Vec3(pos1.x, 0f, pos1.y))
            val plane2 = view.projector.project(Vec3(pos2.x, 0f, pos2.y))
            return plane2.sub(plane1)
        }

        private fun toPlane(pos: Vec2): Vec2 {
            return view.projector.project(Vec3(pos.x, 0f, pos.y))
        }

        /**
         * Inverse of toPlane. Depth comes from screen y first, and x and y are then resolved at
         * that depth.
         */
        private fun projectPoint(pos: Vec2): Vec3 {
            val depth = view.projector.zForScreenY(pos.y)
            return Vec3(view.projector.worldXForScreen(pos.x, depth), view.projector.worldYForScreen(pos.y, depth), depth)
        }

        companion object {
            /**
             * maxVel caps velocity and normalizes the speed factor in steer. minVel1 is the speed
             * at heading weight 0, and maxVel1 or maxVel2 is the speed at weight 1.
             */
            const val maxVel = 50f
            const val minVel1 = 35f
            const val maxVel1 = 22f
            const val maxVel2 = 25f

            const val rotNormalToFlipAnim = "rotation_normal_to_flip2"
            const val rotFlipToNormalAnim = "rotation_flip_to_normal2"
            /**
             * Rotation arguments for cmdRotate commands. applyCommand treats anything other than
             * rotToFlip as a turn to sideNormal.
             */
            const val rotToFlip = 1
            const val rotToNormal = 0

            const val walkNormalAnim = "walk_normal"
            const val walkFlipAnim = "walk_flip"
            const val walkDiagNormalAnim = "diagonal_walk_normal"
            const val walkDiagNormalFromAnim = "diagonal_walk_normal_from"
            const val walkDiagFlipAnim = "diagonal_walk_flip"
            const val walkDiagFlipFromAnim = "diagonal_walk_flip_from"

            const val dropAnim = "animation"
            const val stretchAnim = "stretch"

            /**
             * Command types and modes are separate sets that are compared in different when
             * blocks, so cmdRotate and modeRotate can share the value 2. def (4) does not clash
             * with modes 1, 2, 3 and 5.
             */
            const val cmdRotate = 2
            const val modeWalk = 1
            const val modeRotate = 2
            const val modeDrop = 3
            const val modeStretch = 5
            const val cmdWalk = 0
            const val cmdStretch = 1
            const val sideNormal = 1
            const val sideFlip = 2
            const val def = 4
        }
    }
}
