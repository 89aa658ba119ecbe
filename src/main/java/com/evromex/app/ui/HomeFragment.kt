package com.evromex.app.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evromex.app.R
import com.evromex.app.StreamSetupActivity
import com.evromex.app.databinding.FragmentHomeBinding
import com.evromex.app.streaming.StreamService
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Home tab: Go Live, the overlay video and its chroma key (the same `overlay` preferences
 * that the Overlays tab and StreamService use), the channel name and the previews.
 */
class HomeFragment : Fragment() {

    private var _binding: FragmentHomeBinding? = null
    private val binding get() = _binding!!

    /** The picked video is copied to the same file and key as the Overlays tab's picker. */
    private val videoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                val context = requireContext()
                lifecycleScope.launch(Dispatchers.IO) {
                    runCatching {
                        val destFile = File(context.filesDir, "overlay_video.mp4")
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(destFile).use { output -> input.copyTo(output) }
                        }
                        overlayPrefs(context).edit()
                            .putString("video_overlay_uri", Uri.fromFile(destFile).toString())
                            .apply()
                        withContext(Dispatchers.Main) {
                            if (_binding != null) showVideo()
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error importing video: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHomeBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = overlayPrefs(requireContext())

        binding.btnGoLive.setOnClickListener {
            startActivity(StreamSetupActivity.newIntent(requireContext()))
        }
        binding.btnHomeSelectVideo.setOnClickListener { videoPickerLauncher.launch("video/*") }

        binding.switchHomeChroma.isChecked = prefs.getBoolean("chroma_key", true)
        binding.switchHomeChroma.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("chroma_key", checked).apply()
            showVideo()
        }

        binding.sliderHomeChroma.max = 100
        binding.sliderHomeChroma.progress = prefs.getInt("chroma_sensitivity", 50)
        showSensitivity(binding.sliderHomeChroma.progress)
        binding.sliderHomeChroma.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                prefs.edit().putInt("chroma_sensitivity", progress).apply()
                showSensitivity(progress)
                showVideo()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        showVideo()

        binding.textChannelName.setText(R.string.channel_loading)
        val appContext = requireContext().applicationContext
        lifecycleScope.launch {
            val profile = withContext(Dispatchers.IO) {
                runCatching { YouTubeApi(YouTubeAuthManager(appContext)).fetchProfile() }.getOrNull()
            }
            if (_binding == null) return@launch
            binding.textChannelName.text = profile?.name ?: "Not signed in to YouTube"
        }
    }

    override fun onResume() {
        super.onResume()
        binding.txtPreviewLiveBadge.visibility = if (StreamService.isRunning()) View.VISIBLE else View.GONE
        StreamService.INSTANCE?.genericStream?.startPreview(binding.homePreviewOpengl)
    }

    /** The video name, and the chroma preview of the saved video with the current settings. */
    private fun showVideo() {
        val prefs = overlayPrefs(requireContext())
        val video = prefs.getString("video_overlay_uri", null)?.let { Uri.parse(it) }
        binding.txtHomeVideoName.text = video?.let { "Selected: ${it.lastPathSegment}" } ?: "No video selected"
        binding.homePreviewChromaGl.setPreview(
            video,
            prefs.getBoolean("chroma_key", true),
            prefs.getInt("chroma_sensitivity", 50) / 100f
        )
    }

    private fun showSensitivity(value: Int) {
        binding.txtHomeChromaLabel.text = "Chroma sensitivity: $value%"
    }

    override fun onDestroyView() {
        super.onDestroyView()
        StreamService.INSTANCE?.genericStream?.stopPreview()
        binding.homePreviewChromaGl.release()
        _binding = null
    }

    private fun overlayPrefs(context: Context) =
        context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
}
