/*
 * Plays a bundled splash video in full screen while SplashViewModel runs its checks, then opens
 * HomeActivity or shows an alert. onCreate loads the layout and video and subscribes to
 * zippedFetches. Every onResume restarts the fetches and the video. Each time the clip ends, the
 * activity reports it back to the view model.
 */
package com.solvano.apps_android_vas.scenes.splash

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.solvano.apps_android_vas.R
import com.solvano.apps_android_vas.common.injections.InjectionRepositories
import com.solvano.apps_android_vas.scenes.home.HomeActivity
import com.solvano.telecominglibrary.base.BaseActivity
import com.solvano.telecominglibrary.base.BaseViewModelFactory
import com.solvano.telecominglibrary.common.Alert
import com.solvano.telecominglibrary.extensions.fullScreen

class SplashActivity: BaseActivity() {

    /**
     * Built through BaseViewModelFactory so the view model gets the application and the shared
     * vasRepository; being lazy, it is first created in bindViewModel during onCreate.
     */
    private val viewModel by lazy {
        ViewModelProviders.of(this, BaseViewModelFactory { SplashViewModel(application, InjectionRepositories.vasRepository)}).get(SplashViewModel::class.java)
    }
    private val videoView by lazy { findViewById<VideoView>(R.id.videoView) }
    /**
     * One dialog per activity; each alert rewrites its title, message and button before showing it
     * again.
     */
    private val alertDialog by lazy {
        AlertDialog.Builder(this).create()
    }

    ////////////////////
    // CYCLE OF LIFE //
    //////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fullScreen()
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        setupView()
        bindViewModel()
    }

    override fun onResume() {
        super.onResume()

        // Restarts both fetches on every resume, so returning to the screen repeats the checks.
        viewModel.onResume()

        // Anim
        videoView.seekTo(1)
        videoView.start()
    }

    //////////////////////
    // View model hook //
    ////////////////////
    private fun bindViewModel() {
        // A null alert means both checks passed and leads to HomeActivity; any other alert pauses
        // the video and is shown.
        viewModel.zippedFetches().observe(this, Observer { alert ->
            if (alert != null) {
                videoView.pause()
                showAlert(alert)
            }
            else {
                finishActivity()
            }
        })
    }

    //////////////
    // ACTIONS //
    ////////////
    private fun finishActivity() {
        videoView.stopPlayback()
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    private fun setupView() {
        val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.video_splash)
        videoView.setVideoURI(uri)

        videoView.start()
        // Each time the clip ends the view model is told and playback restarts, so the video loops
        // while the checks run.
        videoView.setOnCompletionListener {
            viewModel.videoHasEnded.postValue(true)
            videoView.start()
        }
    }

    /////////////
    // COMMON //
    ///////////
    private fun showAlert(alert: Alert) {

        alertDialog.setTitle(alert.title)
        alertDialog.setMessage(alert.message)
        // Tapping the button runs the alert's action 500 ms later, passing false.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,  alert.titleButton) { _, _ ->
            Handler().postDelayed({ alert.action(false) }, 500L)
        }
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        // setButton does not relabel a button the dialog has already built.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).text = alert.titleButton
    }
}
