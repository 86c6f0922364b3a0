/*
 * Plays track MP3s from app-specific external storage with one MediaPlayer inside a bound Android
 * service. Clients bind, reach the service through MediaBinder and call playTrack, which resets
 * the player, sets the file and prepares asynchronously; onPrepared then starts playback. A
 * phone-state listener pauses on a ringing call and resumes on idle, sharing wasPlaying with
 * playPauseTrack and onCompletion. When a track ends a notification with a Play button is posted,
 * and its buttons come back through onStartCommand. onUnbind releases the player and stops call
 * listening, and onRebind recreates both.
 */
package pl.renbelio.bazylika.utils

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.support.v4.app.NotificationCompat
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import pl.renbelio.bazylika.MainActivity
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.contentFolder
import pl.renbelio.bazylika.listOfTracks
import pl.renbelio.bazylika.models.Track
import java.io.File

@SuppressLint("LogNotTimber")
class MediaService : Service(), MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Created in onCreate and again in onRebind; onUnbind releases it without setting the
     * reference to null.
     */
    private var player: MediaPlayer? = null
    /**
     * Looked up by id in playTrack; null when no track has that id, which leaves nowPlayingTitle
     * empty and suppresses the completion notification.
     */
    private var playingTrack: Track? = null
    /**
     * Set to the position argument of the last playTrack call, even when no track matches it.
     */
    var trackId: Int = 0
    /**
     * The single binder handed to every client in onBind.
     */
    private val mediaBind = MediaBinder()
    private var notificationManager: NotificationManager? = null


    /**
     * True means playback should resume when the call state returns to idle; set by ringing and by
     * playPauseTrack starting, cleared by pausing and by onCompletion.
     */
    private var wasPlaying: Boolean = false
    /**
     * Listens to phone state (receiving calls etc) to pause sound while phone call.
     */
    private val phoneStateListener = object : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {

            // Ringing pauses only if audio is actually playing; states other than ringing and
            // idle, such as off-hook, change nothing.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (player != null && player!!.isPlaying) {
                    player!!.pause()
                    wasPlaying = true
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Idle restarts the player whenever wasPlaying is set, and the flag stays true
                // afterwards.
                if (wasPlaying) {
                    if (player != null) {
                        player!!.start()
                    }
                }
            }

            super.onCallStateChanged(state, incomingNumber)
        }
    }

    /**
     * Three cases: with no player, the select-recording prompt; with a player and a matched track,
     * e.g. "3. Name" for id 3; with a player but no match, an empty string.
     */
    val nowPlayingTitle: String
        get() {
            val track = playingTrack
            if (player != null) {
                if (track != null) {
                    return "${track.id}. ${track.name}"
                }
                return ""
            }

            return getString(R.string.select_recording)
        }

    /**
     * These getters assume onCreate has created the player; after onUnbind releases it, calls on
     * the released player may throw until onRebind creates a new one.
     */
    val isPlaying: Boolean
        get() = player!!.isPlaying

    /**
     * handleIntent uses this so ACTION_PLAY starts playback only while paused.
     */
    val isNotPlaying: Boolean
        get() = !player!!.isPlaying

    /**
     * Current position in milliseconds, the base for the five-second seeks in handleIntent.
     */
    val position: Int
        get() = player!!.currentPosition

    val trackLength: Int
        get() = player!!.duration


    override fun onCreate() {
        super.onCreate()
        player = MediaPlayer()
        // The player must exist before this runs, since initializeMediaPlayer configures it
        // through a safe call.
        initializeMediaPlayer()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val mgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Starts call-state callbacks; onUnbind stops them with LISTEN_NONE.
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)

        // Channels exist from Android O on; the id "audio" must match setChannelId in
        // initializeNotification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel("audio", "audio", NotificationManager.IMPORTANCE_LOW)
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            notificationManager!!.createNotificationChannel(notificationChannel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        intent?.let {
            // Notification buttons start the service with an action string that is routed here; a
            // null intent is ignored.
            handleIntent(it)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Must run on every new MediaPlayer: it registers this service for prepared, completion and
     * error callbacks and keeps a partial wake lock during playback.
     */
    private fun initializeMediaPlayer() {
        player?.apply {
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            setOnPreparedListener(this@MediaService)
            setOnCompletionListener(this@MediaService)
            setOnErrorListener(this@MediaService)
        }
    }

    /**
     * position is a track id, not an offset: for audioName "x" the file is the external files dir,
     * then contentFolder, then /Content/Tracks/x.mp3. reset lets a new source be set even
     * mid-playback.
     */
    fun playTrack(audioName: String, position: Int) {
        player!!.apply {
            reset()
            trackId = position
            playingTrack = listOfTracks.find { it.id == position }
            Log.e("0id", "" + trackId)

                val file = File(getExternalFilesDir(null).toString() + File.separator + contentFolder + "/Content/Tracks/" + audioName + ".mp3")
                try {
                    setDataSource(file.absolutePath)
                    // prepareAsync returns at once; a failure in setDataSource is only logged.
                    prepareAsync()
                } catch (e: Exception) {
                    e.printStackTrace()
                }


        }
    }


    /**
     * Always posts under id 0, replacing earlier ones. From Lollipop it shows MediaStyle with
     * rewind, the given action and forward buttons in that order; older versions get an ongoing,
     * max-priority notification that opens MainActivity.
     */
    private fun initializeNotification(id: Int, title: String, action: Notification.Action?) {

        val intent = Intent(applicationContext, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of
            // stacking a new one.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val style = Notification.MediaStyle()

            Notification.Builder(applicationContext).apply {
                setContentTitle("$id. $title")
                setContentText(getString(R.string.notification_title))
                setSmallIcon(R.drawable.ic_notification_icon)
                setStyle(style)
                addAction(generateAction(android.R.drawable.ic_media_rew, getString(R.string.rewind), ACTION_REWIND))
                addAction(action)
                addAction(generateAction(android.R.drawable.ic_media_ff, getString(R.string.forward), ACTION_FAST_FORWARD))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setChannelId("audio")
                }
                notificationManager!!.notify(0, build())

            }
        } else {
            val notificationBuilder = NotificationCompat.Builder(applicationContext).apply {
                setContentIntent(pendingIntent)
                setContentTitle("$id. $title")
                setContentText(getString(R.string.notification_title))
                setSmallIcon(R.drawable.ic_notification_icon)
                setOngoing(true)
                setPriority(NotificationCompat.PRIORITY_MAX)
            }
            notificationManager!!.notify(0, notificationBuilder.build())
        }
    }


    /**
     * Returns null below API 20, where Notification.Action.Builder is unavailable. All buttons
     * share request code 1, but their PendingIntents stay distinct because the action takes part
     * in Intent matching.
     */
    private fun generateAction(icon: Int, title: String, intentAction: String): Notification.Action? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            val intent = Intent(applicationContext, MediaService::class.java).apply {
                action = intentAction
            }
            val pendingIntent = PendingIntent.getService(applicationContext, 1, intent, 0)
            return Notification.Action.Builder(icon, title, pendingIntent).build()
        }
        return null
    }

    fun cancelNotification() {
        // Does nothing before onCreate sets the manager.
        notificationManager?.cancel(0)
    }

    /**
     * Toggles playback and returns the new state: true if it started, false if it paused.
     * wasPlaying follows the new state, and the notification is removed either way.
     */
    fun playPauseTrack(): Boolean {
        Log.e("dwa", player!!.isPlaying.toString())
        if (player!!.isPlaying) {
            player!!.pause()
            wasPlaying = false
            cancelNotification()

            return false
        } else if (!player!!.isPlaying) {
            player!!.start()
            wasPlaying = true
            cancelNotification()

            return true
        }
        return false
    }

    fun seekTo(progress: Int) {
        // Passes the offset in milliseconds straight to the player without clamping; does nothing
        // while player is null.
        player?.seekTo(progress)
    }

    /**
     * Actions match ignoring case. PLAY toggles only when paused; PAUSE toggles unconditionally;
     * forward and rewind move 5000 ms, e.g. 12000 becomes 17000 or 7000.
     */
    private fun handleIntent(intent: Intent) {
        intent?.let { nonNullIntent ->
            nonNullIntent.action?.let { action ->
                if (action.equals(ACTION_PLAY, true)) {
                    if (isNotPlaying) {
                        playPauseTrack()
                    }
                } else if (action.equals(ACTION_PAUSE, true)) {
                    playPauseTrack()
                } else if (action.equals(ACTION_FAST_FORWARD, true)) {
                    seekTo(position + 5000)
                } else if (action.equals(ACTION_REWIND, true)) {
                    seekTo(position - 5000)
                }
            }
        }
    }


    override fun onBind(intent: Intent): IBinder? {
        // Every client gets the same MediaBinder, whose service property returns this instance.
        return mediaBind
    }

    /**
     * Releases the player and stops listening for calls; returning true asks for onRebind, which
     * restores both when a client binds again while the service is alive.
     */
    override fun onUnbind(intent: Intent): Boolean {
        if (player != null) {
            player!!.stop()
            player!!.release()
        }
        cancelNotification()

        val mgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)

        return true
    }

    override fun onRebind(intent: Intent) {
        player = MediaPlayer()
        initializeMediaPlayer()
        val mgr = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * Clearing wasPlaying keeps a later idle call state from restarting a finished track; no
     * notification is posted when playTrack matched no track.
     */
    override fun onCompletion(mp: MediaPlayer) {
        wasPlaying = false
        playingTrack?.let {
            cancelNotification()
            initializeNotification(it.id, it.name, generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY))
        }
    }

    /**
     * Runs once the prepareAsync call in playTrack finishes; playback begins here.
     */
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        mediaPlayer.start()

    }

    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        // Returning false leaves the error unhandled, so MediaPlayer then calls onCompletion,
        // which posts the Play notification.
        return false
    }

    /**
     * Lets clients in the same process reach the service instance directly.
     */
    inner class MediaBinder : Binder() {
        val service: MediaService
            get() = this@MediaService
    }

    /**
     * Shared by the notification buttons and handleIntent; sender and receiver must use the same
     * strings, although matching ignores case.
     */
    companion object {
        const val ACTION_PLAY = "action_play"
        const val ACTION_PAUSE = "action_pause"
        const val ACTION_REWIND = "action_rewind"
        const val ACTION_FAST_FORWARD = "action_fast_foward"
    }
}
