/*
 * Shows playback controls for the media service that BaseFragment exposes as mediaService, plus
 * three tab buttons that drive viewPager. A 50 ms ticker started in onCreate reads the service's
 * position and length and pushes them into the seek bar, the time labels and the play/pause icon.
 * onViewCreated wires the buttons: rewind and forward jump 5 s, the seek bar seeks on release, and
 * prev/next pick a neighbour from the item list stored in preferences and hand it to
 * mainActivity.playTrack. onPageSelected and onTrackSelected are called from outside to restyle
 * the tabs or reset the display.
 */
package pl.renbelio.bazylika.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import pl.renbelio.bazylika.Constants
import pl.renbelio.bazylika.R
import pl.renbelio.bazylika.base.BaseFragment

class PlayerFragment : BaseFragment() {

  /**
   * Renders a millisecond count as minutes and seconds, e.g. 65000 gives "1:05". The UTC zone
   * keeps the local offset from being added to the value.
   */
  private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }

  override val layout: Int = R.layout.fragment_player

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Refresh the player controls every 50 ms
    disposable.add(Observable.interval(0, 50, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io()).subscribe({
          // The ticker starts in onCreate, before the view exists and possibly after it is
          // destroyed, so those ticks do nothing.
          if (view == null) return@subscribe
          // Ticks are skipped until a service is available.
          if (mediaService == null) return@subscribe

          if (mediaService!!.isPlaying) {

            // Position and length are refreshed only while playing, so a paused track keeps the
            // last values shown, apart from the updates made by startFrom and the rewind and
            // forward buttons.
            val seekBar = requireView().findViewById<SeekBar>(R.id.seek_bar)
            seekBar?.max = mediaService!!.trackLength
            seekBar?.progress = mediaService!!.position
            requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(mediaService!!.position)
            requireView().findViewById<TextView>(R.id.endTime).text = timeFormatter.format(mediaService!!.trackLength)
            val playPauseToggle = requireView().findViewById<ImageButton>(R.id.play_pause_toggle)
            // The tag records which drawable is shown, so setImageResource runs only when the
            // state changes rather than on every tick. The tag starts null, so the first tick
            // always sets it.
            if (playPauseToggle.tag != R.drawable.mc_pause_selector) {
              playPauseToggle.tag = R.drawable.mc_pause_selector
              playPauseToggle.setImageResource(playPauseToggle.tag as Int)
            }
          } else {

            // The same caching applies to the play icon when the service is not playing.
            val playPauseToggle = requireView().findViewById<ImageButton>(R.id.play_pause_toggle)
            if (playPauseToggle.tag != R.drawable.mc_play_selector) {
              playPauseToggle.tag = R.drawable.mc_play_selector
              playPauseToggle.setImageResource(playPauseToggle.tag as Int)
            }
          }

        }, { _ -> }))
  }

  /**
   * Listeners are attached here rather than in onCreate because requireView needs the inflated
   * view.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    initSeekBar()
    initRewindButton()
    initPlayPauseButton()
    initForwardButton()
    initTabButtons()
    initPrevButton()
    initNextButton()
  }

  private fun initSeekBar() {
    requireView().findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {}
      override fun onStartTrackingTouch(seek: SeekBar) {

      }

      // The seek is applied only when the thumb is released; intermediate progress changes are
      // ignored.
      override fun onStopTrackingTouch(seek: SeekBar) {
        mediaService?.seekTo(seek.progress)
      }
    })
  }

  private fun initRewindButton() {
    requireView().findViewById<ImageButton>(R.id.rewind_button).setOnClickListener {
      // Example: position 3200 minus 5000 is -1800, which is clamped to 0. The label is set at
      // once because the ticker leaves it untouched while paused.
      if (mediaService!!.trackId >= 0) {
        var seek = mediaService?.position ?: 0
        seek -= 5000
        if (seek < 0) seek = 0
        requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(seek)
        startFrom(seek)
      }
    }
  }

  private fun initPlayPauseButton() {
    requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setOnClickListener {
      (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(if (mediaService!!.playPauseTrack()) {
        R.drawable.mc_pause_selector
      } else {
        R.drawable.mc_play_selector
      }))
    }
  }

  private fun initForwardButton() {
    requireView().findViewById<ImageButton>(R.id.forward_button).setOnClickListener {
      // Example: position 58000 on a 60000 track becomes 63000, which is clamped to 60000. Without
      // a service, max is 0, so the result clamps to 0.
      val max = mediaService?.trackLength ?: 0
      var seek = mediaService?.position ?: 0
      seek += 5000
      if (seek > max) seek = max
      requireView().findViewById<TextView>(R.id.currentTime).text = timeFormatter.format(seek)
      startFrom(seek)
    }
  }


  private fun initPrevButton() {
    requireView().findViewById<ImageView>(R.id.prev_button).setOnClickListener {
      val itemList = preferences.getItemArray(Constants.ITEMLISTARRAY)
      // trackId is 1-based, the previous item sits at trackId - 2
      if(mediaService!!.trackId>1)
      if(mediaService!!.trackId <=itemList.size)
      mainActivity!!.playTrack(itemList[mediaService!!.trackId-2].id,itemList[mediaService!!.trackId -2].audioname)
    }
  }

  private fun initNextButton() {
    requireView().findViewById<ImageView>(R.id.next_button).setOnClickListener {
      val itemList = preferences.getItemArray(Constants.ITEMLISTARRAY)
      // trackId is 1-based, the next item sits at trackId
      if(mediaService!!.trackId>0)
      if(mediaService!!.trackId <itemList.size) {
        // Logs the name of the next item before it is played.
        Log.e("wda",itemList[mediaService!!.trackId].audioname)
        mainActivity!!.playTrack(itemList[mediaService!!.trackId].id,itemList[mediaService!!.trackId].audioname)
      }
    }
  }

  /**
   * The seek bar is set directly because the ticker does not move it while paused.
   */
  private fun startFrom(newPosition: Int) {
    mediaService?.seekTo(newPosition)
    val seek = requireView().findViewById<SeekBar>(R.id.seek_bar)
    seek.progress = newPosition
  }

  /**
   * The initial colours mark the search tab as active, matching page 0. The buttons map to pages 0
   * (search), 1 (map) and 2 (basilika).
   */
  private fun initTabButtons() {
    val activeTextColor = resources.getColor(R.color.navigationTextActive)

    val currentTextColor = resources.getColor(R.color.navigationTextDefault)

    requireView().findViewById<Button>(R.id.tab_button_search).setOnClickListener { viewPager!!.currentItem = 0 }
    requireView().findViewById<Button>(R.id.tab_button_map).setOnClickListener { viewPager!!.currentItem = 1 }
    requireView().findViewById<Button>(R.id.tab_button_basilika).setOnClickListener { viewPager!!.currentItem = 2 }

    requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(currentTextColor)

    requireView().findViewById<Button>(R.id.tab_button_basilika).setTextColor(currentTextColor)

    requireView().findViewById<Button>(R.id.tab_button_search).setTextColor(activeTextColor)

  }

  override fun onShown(position: Int) {

  }

  /**
   * Each branch sets the title, gives the selected tab its active icon and colour, and resets the
   * other two. Ids other than 0–2 change nothing. requireView throws if the view has not been
   * created.
   */
  fun onPageSelected(id: Int) {
    val activeTextColor = resources.getColor(R.color.navigationTextActive)
    val currentTextColor = resources.getColor(R.color.navigationTextDefault)

    when (id) {
      0 -> {
        mainActivity?.setMainTitle(getString(R.string.button_nav_search))

        requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.map), null, null)
        requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(currentTextColor)

        requireView().findViewById<Button>(R.id.tab_button_basilika).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.bazylika), null, null)
        requireView().findViewById<Button>(R.id.tab_button_basilika).setTextColor(currentTextColor)

        requireView().findViewById<Button>(R.id.tab_button_search).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.search_active), null, null)
        requireView().findViewById<Button>(R.id.tab_button_search).setTextColor(activeTextColor)
      }

      1 -> {
        mainActivity?.setMainTitle(getString(R.string.button_nav_map))

        requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.map_active), null, null)
        requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(activeTextColor)

        requireView().findViewById<Button>(R.id.tab_button_basilika).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.bazylika), null, null)
        requireView().findViewById<Button>(R.id.tab_button_basilika).setTextColor(currentTextColor)

        requireView().findViewById<Button>(R.id.tab_button_search).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.search), null, null)
        requireView().findViewById<Button>(R.id.tab_button_search).setTextColor(currentTextColor)
      }
      2 -> {
        mainActivity?.setMainTitle(getString(R.string.button_nav_basilika))

        requireView().findViewById<Button>(R.id.tab_button_map).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.map), null, null)
        requireView().findViewById<Button>(R.id.tab_button_map).setTextColor(currentTextColor)

        requireView().findViewById<Button>(R.id.tab_button_basilika).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.bazylika_active), null, null)
        requireView().findViewById<Button>(R.id.tab_button_basilika).setTextColor(activeTextColor)

        requireView().findViewById<Button>(R.id.tab_button_search).setCompoundDrawablesWithIntrinsicBounds(null,
            resources.getDrawable(R.mipmap.search), null, null)
        requireView().findViewById<Button>(R.id.tab_button_search).setTextColor(currentTextColor)
      }
    }
  }


  @SuppressLint("SetTextI18n")
  fun onTrackSelected() {
    // Resets the seek bar, both labels and the icon to an empty, paused state. They stay that way
    // until the ticker sees the service playing and fills in the new values.
    requireView().findViewById<SeekBar>(R.id.seek_bar).max = 0
    requireView().findViewById<SeekBar>(R.id.seek_bar).progress = 0

    requireView().findViewById<TextView>(R.id.currentTime).text = "0:00"
    requireView().findViewById<TextView>(R.id.endTime).text = "0:00"

    (requireView().findViewById<ImageButton>(R.id.play_pause_toggle).setImageResource(R.drawable.mc_play_selector))
  }
}
