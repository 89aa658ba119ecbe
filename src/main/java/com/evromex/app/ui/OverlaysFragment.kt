/*
 * Lets the user import an overlay video and a stream pause video, turn the camera overlay service
 * and its chroma key on or off, and bring back the floating bubble of a running stream. Each
 * imported video is copied on an IO coroutine into a fixed file under filesDir, and its file URI
 * is saved in the "overlay" shared preferences. onViewCreated reads those same keys to show the
 * chosen file names. The switch listeners route through requestOverlayStart, startOverlay and
 * stopOverlay, which start or stop CameraOverlayService and store its enabled flag. View access
 * goes through _binding, which is set only between onCreateView and onDestroyView.
 */
package com.evromex.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evromex.app.R
import com.evromex.app.databinding.FragmentOverlaysBinding
import com.evromex.app.overlay.CameraOverlayService
import com.evromex.app.streaming.StreamService
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OverlaysFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws a NullPointerException.
     */
    private var _binding: FragmentOverlaysBinding? = null
    private val binding get() = _binding!!

    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * fragment is created. A null uri means the picker was cancelled, and nothing happens then.
     */
    private val videoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                // Captured on the main thread before the coroutine starts, so the IO work does not
                // call requireContext later, when the fragment may be detached.
                val context = requireContext()
                lifecycleScope.launch(Dispatchers.IO) {
                    runCatching {
                        // The fixed name means each new import overwrites the previous overlay
                        // video.
                        val fileName = "overlay_video.mp4"
                        // Copy the picked video into app storage so it stays readable later
                        val destFile = File(context.filesDir, fileName)
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(destFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        val localUri = Uri.fromFile(destFile).toString()

                        val prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                        prefs.edit()
                            .putString("video_overlay_uri", localUri)
                            .apply()

                        // View and Toast calls must run on the main thread, so the result is
                        // posted back from IO.
                        withContext(Dispatchers.Main) {
                            // The view may be gone by now; the file and preference are saved anyway.
                            if (_binding != null) updateVideoName(destFile.name)
                            Toast.makeText(context, "Green screen overlay ready!", Toast.LENGTH_SHORT).show()
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error importing video: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

    /**
     * Same flow as videoPickerLauncher, but it writes pause_video.mp4 and the pause_video_uri key,
     * so the two imports never overwrite each other.
     */
    private val pauseVideoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                val context = requireContext()
                lifecycleScope.launch(Dispatchers.IO) {
                    runCatching {
                        val fileName = "pause_video.mp4"
                        // Copy the picked video into app storage so it stays readable later
                        val destFile = File(context.filesDir, fileName)
                        context.contentResolver.openInputStream(uri)?.use { input ->
                            FileOutputStream(destFile).use { output ->
                                input.copyTo(output)
                            }
                        }
                        val localUri = Uri.fromFile(destFile).toString()

                        val prefs = context.getSharedPreferences("overlay", Context.MODE_PRIVATE)
                        prefs.edit()
                            .putString("pause_video_uri", localUri)
                            .apply()

                        withContext(Dispatchers.Main) {
                            // The same _binding check applies, because the view may have been
                            // destroyed while the copy ran.
                            if (_binding != null) updatePauseVideoName(destFile.name)
                            Toast.makeText(context, "Stream pause video set!", Toast.LENGTH_SHORT).show()
                        }
                    }.onFailure {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(context, "Error importing pause video: ${it.localizedMessage}", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOverlaysBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Load saved state for display names
        val prefs = requireContext().getSharedPreferences("overlay", Context.MODE_PRIVATE)
        // This is null when no overlay video was ever imported, which gives the red "No video
        // selected" state.
        val savedUri = prefs.getString("video_overlay_uri", null)
        updateVideoName(savedUri)

        val savedPauseUri = prefs.getString("pause_video_uri", null)
        updatePauseVideoName(savedPauseUri)

        // Without overlay permission, the system settings page for this package opens and the
        // handler returns before touching the service.
        binding.btnUnhideBubble.setOnClickListener {
            if (!Settings.canDrawOverlays(requireContext())) {
                Toast.makeText(requireContext(), R.string.overlay_permission_needed, Toast.LENGTH_LONG).show()
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireContext().packageName}")))
                return@setOnClickListener
            }
            // A null INSTANCE means no stream service is running, so only a hint about Go Live is
            // shown.
            val service = StreamService.INSTANCE
            if (service != null) {
                service.showFloatingBubbleOverlay()
                Toast.makeText(requireContext(), "Floating Bubble Overlay restored!", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(requireContext(), "Floating Bubble ready! Tap 'Go Live' to start streaming with bubble controls.", Toast.LENGTH_LONG).show()
            }
        }

        binding.btnSelectVideo.setOnClickListener {
            videoPickerLauncher.launch("video/*")
        }

        binding.btnSelectPauseVideo.setOnClickListener {
            pauseVideoPickerLauncher.launch("video/*")
        }

        // This also fires when code changes isChecked. In requestOverlayStart, the forced false
        // calls stopOverlay, and in onResume a true value calls requestOverlayStart.
        binding.switchOverlay.setOnCheckedChangeListener { _, checked ->
            if (checked) requestOverlayStart() else stopOverlay()
        }

        // Chroma key toggle
        binding.switchChromaKey.isChecked = prefs.getBoolean("chroma_key", true)

        binding.switchChromaKey.setOnCheckedChangeListener { _, checked ->
            prefs.edit().putBoolean("chroma_key", checked).apply()
            // While the overlay is enabled, startOverlay sends another start intent to the running
            // service after the new chroma value is saved.
            if (CameraOverlayService.isEnabled(requireContext())) {
                startOverlay()
            }
        }

        binding.btnOpenOverlaySettings.setOnClickListener {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:${requireContext().packageName}")
            )
            startActivity(intent)
        }
    }

    fun updateVideoName(uriString: String?) {
        if (uriString.isNullOrEmpty()) {
            binding.txtSelectedVideoName.text = "No video selected"
            binding.txtSelectedVideoName.setTextColor(resources.getColor(R.color.live_red, null))
        } else {
            val uri = Uri.parse(uriString)
            val lastSegment = uri.lastPathSegment ?: "overlay_video.mp4"
            binding.txtSelectedVideoName.text = "Selected: $lastSegment"
            binding.txtSelectedVideoName.setTextColor(resources.getColor(R.color.green, null))
        }
    }

    /**
     * Same mapping as updateVideoName, but the empty state uses the secondary text colour instead
     * of red.
     */
    fun updatePauseVideoName(uriString: String?) {
        if (uriString.isNullOrEmpty()) {
            binding.txtPauseVideoName.text = "No pause video selected"
            binding.txtPauseVideoName.setTextColor(resources.getColor(R.color.text_secondary, null))
        } else {
            val uri = Uri.parse(uriString)
            val lastSegment = uri.lastPathSegment ?: "pause_video.mp4"
            binding.txtPauseVideoName.text = "Active Pause Video: $lastSegment"
            binding.txtPauseVideoName.setTextColor(resources.getColor(R.color.green, null))
        }
    }

    override fun onResume() {
        super.onResume()
        // This syncs the switch with the stored flag each time the fragment resumes, for example
        // after returning from the permission screen. A change here runs the switch listener.
        binding.switchOverlay.isChecked = CameraOverlayService.isEnabled(requireContext())
    }

    private fun requestOverlayStart() {
        if (!Settings.canDrawOverlays(requireContext())) {
            Toast.makeText(requireContext(), R.string.overlay_permission_needed, Toast.LENGTH_LONG).show()
            // Resetting the switch triggers the listener with false, which stops the service and
            // clears the enabled flag.
            binding.switchOverlay.isChecked = false
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${requireContext().packageName}")))
            return
        }
        startOverlay()
    }

    private fun startOverlay() {
        // The service is started before the flag is saved. Setting the switch to true causes no
        // second callback when it is already checked.
        requireContext().startForegroundService(Intent(requireContext(), CameraOverlayService::class.java))
        CameraOverlayService.setEnabled(requireContext(), true)
        binding.switchOverlay.isChecked = true
        Toast.makeText(requireContext(), "Video overlay enabled", Toast.LENGTH_SHORT).show()
    }

    private fun stopOverlay() {
        // This only stops the service and clears the flag; the switch state is left to whoever
        // called it.
        requireContext().stopService(Intent(requireContext(), CameraOverlayService::class.java))
        CameraOverlayService.setEnabled(requireContext(), false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, the picker callbacks see a null _binding and skip their view updates.
        _binding = null
    }
}
