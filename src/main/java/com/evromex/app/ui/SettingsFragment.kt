/*
 * Builds the stream settings screen: onViewCreated fills each view from stored values and wires
 * listeners that write every change straight back to Prefs or to the "overlay" and
 * "youtube_settings" SharedPreferences files. The YouTube section runs token checks and API calls
 * on Dispatchers.IO, then switches to the main thread to update views. Sign-in results arrive
 * through an activity-result launcher, which refreshes the account panel and pushes the saved
 * title and description to a broadcast. The binding exists only between onCreateView and
 * onDestroyView, so background work checks _binding before touching views. authManager is assigned
 * in onViewCreated and must be set before either launcher callback or updateYoutubeAuthUi runs.
 */
package com.evromex.app.ui

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.evromex.app.R
import com.evromex.app.data.AudioSourceMode
import com.evromex.app.data.Prefs
import com.evromex.app.data.StreamPresets
import com.evromex.app.databinding.FragmentSettingsBinding
import com.evromex.app.youtube.YouTubeApi
import com.evromex.app.youtube.YouTubeAuthManager
import com.evromex.app.youtube.YouTubeChannel
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    /**
     * Holds the view binding only while the view exists; it is set in onCreateView and cleared in
     * onDestroyView.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Non-null accessor for code that runs while the view exists; it throws a NullPointerException
     * if read after onDestroyView.
     */
    private val binding get() = _binding!!

    /**
     * Assigned in onViewCreated; the sign-in launcher and updateYoutubeAuthUi read it, so they
     * must not run before the view is created.
     */
    private lateinit var authManager: YouTubeAuthManager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built from the application context so it does not hold a reference to the fragment's
        // activity; a new instance is created each time the view is recreated.
        authManager = YouTubeAuthManager(requireContext().applicationContext)

        val prefs = Prefs.get(requireContext())
        // Orientation and the noise and echo switches are stored in this file, not in Prefs.
        val overlayPrefs = requireContext().getSharedPreferences("overlay", Context.MODE_PRIVATE)

        // Setup YouTube Custom Metadata & Thumbnail Preferences
        val youtubePrefs = requireContext().getSharedPreferences("youtube_settings", Context.MODE_PRIVATE)
        val savedTitle = youtubePrefs.getString("stream_title", "AE StreamDroid Live Stream")
        val savedDesc = youtubePrefs.getString("stream_desc", "Streamed live via AE StreamDroid app")
        // No default path; a missing key leaves the layout's own image in place.
        val savedThumbPath = youtubePrefs.getString("thumbnail_path", null)

        binding.editYoutubeTitle.setText(savedTitle)
        binding.editYoutubeDesc.setText(savedDesc)
        // The image is shown only if the copied file still exists, so a deleted file or an empty
        // path falls back to the layout default.
        if (!savedThumbPath.isNullOrEmpty() && File(savedThumbPath).exists()) {
            binding.imgYoutubeThumbnail.setImageURI(Uri.fromFile(File(savedThumbPath)))
        }

        binding.btnSelectThumbnail.setOnClickListener {
            thumbnailPickerLauncher.launch("image/*")
        }

        binding.btnClearThumbnail.setOnClickListener {
            // Only the stored path is removed; the copied file in filesDir stays on disk and is
            // overwritten by the next pick.
            youtubePrefs.edit().remove("thumbnail_path").apply()
            binding.imgYoutubeThumbnail.setImageResource(R.drawable.ic_stat_stream)
            Toast.makeText(requireContext(), "Thumbnail removed", Toast.LENGTH_SHORT).show()
        }

        // Setup YouTube Auth State
        updateYoutubeAuthUi()
        // The same button signs in or out, so each tap first asks authManager for a token on the
        // IO dispatcher, because validAccessTokenSync is a blocking call.
        binding.btnYoutubeSignin.setOnClickListener {
            // Check current state
            lifecycleScope.launch(Dispatchers.IO) {
                val token = authManager.validAccessTokenSync()
                withContext(Dispatchers.Main) {
                    // A non-empty token counts as signed in, so the tap signs out; a null or empty
                    // token starts the Google sign-in flow.
                    if (!token.isNullOrEmpty()) {
                        authManager.signOut()
                        Toast.makeText(requireContext(), "Signed out of YouTube", Toast.LENGTH_SHORT).show()
                        updateYoutubeAuthUi()
                    } else {
                        val signInIntent = authManager.getSignInIntent()
                        nativeGoogleAuthLauncher.launch(signInIntent)
                    }
                }
            }
        }

        binding.btnSaveYoutubeDetails.setOnClickListener {
            // Blank input is replaced with a default, so the stored title and description are
            // never empty.
            val title = binding.editYoutubeTitle.text.toString().trim().ifEmpty { "AE StreamDroid Live Stream" }
            val desc = binding.editYoutubeDesc.text.toString().trim().ifEmpty { "Streamed live via AE StreamDroid" }
            
            youtubePrefs.edit()
                .putString("stream_title", title)
                .putString("stream_desc", desc)
                .apply()
            // Saving locally always comes first; the remote update may then fail without affecting
            // what is stored.
            syncSavedYoutubeDetails()
        }

        // Setup Resolution Spinner
        val resLabels = StreamPresets.resolutions.mapIndexed { i, r ->
            StreamPresets.label(i, r.width, r.height, r.bitrate, requireContext())
        }
        binding.spinnerResolution.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            resLabels
        )
        // The stored index is used directly as the spinner position, so it must fall within
        // StreamPresets.resolutions.
        binding.spinnerResolution.setSelection(prefs.resolutionIndex)
        binding.spinnerResolution.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skips the write when the callback reports the position already stored, such as
                // the one set on the line above.
                if (position != prefs.resolutionIndex) prefs.resolutionIndex = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup Orientation Spinner
        val orientationOptions = listOf("Auto (Follows Phone Rotation)", "Landscape Fixed (Horizontal 16:9)", "Portrait Fixed (Vertical 9:16)")
        binding.spinnerOrientation.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            orientationOptions
        )
        // The orientation is stored as its position in orientationOptions: 0 is Auto, 1 is
        // landscape and 2 is portrait. Reordering the list changes what the stored numbers mean.
        binding.spinnerOrientation.setSelection(overlayPrefs.getInt("stream_orientation", 0))
        binding.spinnerOrientation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                overlayPrefs.edit().putInt("stream_orientation", position).apply()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup Audio Spinner
        val audioModes = AudioSourceMode.values()
        val audioLabels = listOf(
            getString(R.string.microphone),
            getString(R.string.internal_audio),
            getString(R.string.microphone_and_game)
        )
        binding.spinnerAudio.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            audioLabels
        )
        // An unknown stored name makes valueOf throw IllegalArgumentException, so the spinner
        // falls back to MICROPHONE.
        val currentMode = try {
            AudioSourceMode.valueOf(prefs.audioSource)
        } catch (e: Exception) {
            AudioSourceMode.MICROPHONE
        }
        binding.spinnerAudio.setSelection(audioModes.indexOf(currentMode))
        binding.spinnerAudio.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The position indexes AudioSourceMode.values(), so audioLabels must stay in the
                // enum's declaration order. For example, picking the second label stores the name
                // of the second enum constant.
                prefs.audioSource = audioModes[position].name
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup Mic Fallbacks
        val micSourceLabels = listOf(
            "Default (Shared Mode)",
            "Voice Recognition (BGMI/PUBG Compatibility - Recommended)",
            "Voice Communication (VoIP High Priority)",
            "Standard Mic",
            "Camcorder (Alternative Mic)"
        )
        binding.spinnerMicSourceType.adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_dropdown_item,
            micSourceLabels
        )
        // The mic source is stored as a raw position into micSourceLabels, so reordering the
        // labels changes the meaning of saved values.
        binding.spinnerMicSourceType.setSelection(prefs.micSourceType)
        binding.spinnerMicSourceType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                prefs.micSourceType = position
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup Switches
        binding.switchSettingsNoise.isChecked = overlayPrefs.getBoolean("noise_cancellation", true)
        // Both audio-processing switches default to on when no value has been stored yet.
        binding.switchSettingsNoise.setOnCheckedChangeListener { _, isChecked ->
            overlayPrefs.edit().putBoolean("noise_cancellation", isChecked).apply()
        }
        binding.switchSettingsEcho.isChecked = overlayPrefs.getBoolean("echo_cancellation", true)
        binding.switchSettingsEcho.setOnCheckedChangeListener { _, isChecked ->
            overlayPrefs.edit().putBoolean("echo_cancellation", isChecked).apply()
        }

        // Setup stream key fields & clipboard paste button
        binding.editStreamKey.setText(prefs.manualStreamKey ?: "")
        // Only the first clip item is read. A clip with no text, or with only whitespace, is
        // reported as empty and leaves the saved key unchanged.
        binding.btnPasteStreamKey.setOnClickListener {
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            if (clip != null && clip.itemCount > 0) {
                val pasted = clip.getItemAt(0).text?.toString()?.trim()
                if (!pasted.isNullOrEmpty()) {
                    binding.editStreamKey.setText(pasted)
                    prefs.manualStreamKey = pasted
                    Toast.makeText(requireContext(), "Pasted & saved stream key!", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), "Clipboard is empty", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(requireContext(), "Clipboard is empty", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnSaveStreamKey.setOnClickListener {
            val key = binding.editStreamKey.text.toString().trim()
            // A blank field is stored as null, so clearing the text and saving removes the manual
            // key.
            prefs.manualStreamKey = key.ifEmpty { null }
            Toast.makeText(requireContext(), "Stream key saved", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the fragment reaches STARTED.
     */
    private val thumbnailPickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The context is captured on the main thread before the coroutine starts; the IO block
            // then uses this captured value.
            val context = requireContext()
            lifecycleScope.launch(Dispatchers.IO) {
                runCatching {
                    // The file has a fixed name, so each pick replaces the previous thumbnail
                    // instead of adding another file.
                    val destFile = File(context.filesDir, "youtube_thumbnail.jpg")
                    // openInputStream may return null, in which case no bytes are copied.
                    context.contentResolver.openInputStream(uri)?.use { input ->
                        FileOutputStream(destFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    val youtubePrefs = context.getSharedPreferences("youtube_settings", Context.MODE_PRIVATE)
                    // The absolute path is what onViewCreated reads back to restore the preview.
                    youtubePrefs.edit().putString("thumbnail_path", destFile.absolutePath).apply()

                    // Errors from the copy, the preferences write or the view update are all
                    // absorbed by runCatching, so a failed pick shows no message.
                    withContext(Dispatchers.Main) {
                        binding.imgYoutubeThumbnail.setImageURI(Uri.fromFile(destFile))
                        Toast.makeText(context, "Thumbnail image loaded!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private val nativeGoogleAuthLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
            // getResult throws ApiException when sign-in fails or is cancelled, which lands in the
            // catch block with the status code.
            val account = task.getResult(ApiException::class.java)
            authManager.handleSignInResult(account)
            Toast.makeText(requireContext(), "Signed into YouTube successfully!", Toast.LENGTH_SHORT).show()
            updateYoutubeAuthUi()
            // After a successful sign-in, whatever title and description are currently in the
            // fields are pushed to an active broadcast.
            syncSavedYoutubeDetails()
        } catch (e: ApiException) {
            Toast.makeText(requireContext(), "Google sign in error code: ${e.statusCode}", Toast.LENGTH_LONG).show()
        }
    }

    private fun updateYoutubeAuthUi() {
        // All network and token work runs on IO; views are touched only inside the
        // withContext(Dispatchers.Main) blocks.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                val token = authManager.validAccessTokenSync()
                var channelsList = emptyList<YouTubeChannel>()
                var resolvedName: String? = null
                if (!token.isNullOrEmpty()) {
                    val api = YouTubeApi(authManager)
                    channelsList = api.listChannels()
                    // Falls back from the profile name to the first channel title to a fixed
                    // label. For example, a null profile and channels [A, B] give "A".
                    resolvedName = api.fetchProfile()?.name ?: channelsList.firstOrNull()?.title ?: "Connected Channel"
                    // Also fetch default stream key while we are logged in!
                    val liveStream = api.fetchDefaultLiveStream()
                    // A non-empty key from the default live stream overwrites any manually entered
                    // key, so signing in replaces the pasted key.
                    if (liveStream != null && liveStream.streamKey.isNotEmpty()) {
                        Prefs.get(requireContext()).manualStreamKey = liveStream.streamKey
                    }
                }
                withContext(Dispatchers.Main) {
                    // The request may finish after onDestroyView, so the update is dropped when
                    // the binding is gone.
                    if (_binding == null) return@withContext
                    if (!token.isNullOrEmpty()) {
                        binding.txtYoutubeAccountName.text = resolvedName ?: "YouTube Account Connected"
                        binding.txtYoutubeAccountStatus.text = "Connected to YouTube account. Live sync active."
                        binding.btnYoutubeSignin.text = "Sign Out of YouTube"
                        binding.btnYoutubeSignin.setBackgroundColor(resources.getColor(R.color.dark_surface_elevated, null))
                        
                        // Refreshes the field from Prefs so it shows the key that may have just
                        // been synced above.
                        binding.editStreamKey.setText(Prefs.get(requireContext()).manualStreamKey ?: "")

                        // Configure channel selector dropdown!
                        if (channelsList.isNotEmpty()) {
                            binding.layoutYoutubeChannelSelector.visibility = View.VISIBLE
                            val channelNames = channelsList.map { it.title }
                            binding.spinnerYoutubeChannels.adapter = ArrayAdapter(
                                requireContext(),
                                android.R.layout.simple_spinner_dropdown_item,
                                channelNames
                            )

                            // Select currently active channel in dropdown!
                            val youtubePrefs = requireContext().getSharedPreferences("youtube_settings", Context.MODE_PRIVATE)
                            val activeId = youtubePrefs.getString("selected_channel_id", null)
                            // The stored channel is chosen if it is still in the list; an unknown
                            // or missing id selects index 0.
                            val selectedIdx = channelsList.indexOfFirst { it.id == activeId }.takeIf { it >= 0 } ?: 0
                            binding.spinnerYoutubeChannels.setSelection(selectedIdx)

                            binding.spinnerYoutubeChannels.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                    // channelsList is captured from this refresh, so positions
                                    // line up with the adapter built from the same list.
                                    val channel = channelsList[position]
                                    // Both the id and the title are stored, so the title is
                                    // available without another API call.
                                    youtubePrefs.edit()
                                        .putString("selected_channel_id", channel.id)
                                        .putString("selected_channel_title", channel.title)
                                        .apply()
                                }
                                override fun onNothingSelected(parent: AdapterView<*>?) {}
                            }
                        } else {
                            binding.layoutYoutubeChannelSelector.visibility = View.GONE
                        }
                    } else {
                        binding.txtYoutubeAccountName.text = "YouTube Account"
                        binding.txtYoutubeAccountStatus.text = "Sign in to auto-sync your YouTube stream key"
                        binding.btnYoutubeSignin.text = getString(R.string.sign_in_with_google)
                        binding.btnYoutubeSignin.setBackgroundColor(resources.getColor(R.color.brand, null))
                        binding.layoutYoutubeChannelSelector.visibility = View.GONE
                    }
                }
            }.onFailure {
                // Any exception from the token check, the API calls or the view updates ends here;
                // the button label keeps whatever it showed before.
                withContext(Dispatchers.Main) {
                    if (_binding == null) return@withContext
                    binding.txtYoutubeAccountName.text = "YouTube Account"
                    binding.txtYoutubeAccountStatus.text = "Connection state unverified"
                    binding.layoutYoutubeChannelSelector.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Finds the first YouTube broadcast that is live, testing or ready and pushes
     * the entered title and description to it.
     */
    private fun syncSavedYoutubeDetails() {
        // The fields are read on the main thread before the coroutine starts, because views must
        // not be touched from the IO dispatcher.
        val title = binding.editYoutubeTitle.text.toString().trim()
        val desc = binding.editYoutubeDesc.text.toString().trim()

        lifecycleScope.launch(Dispatchers.IO) {
            runCatching {
                // Uses its own auth manager instead of the authManager field.
                val authMgr = YouTubeAuthManager(requireContext().applicationContext)
                val api = YouTubeApi(authMgr)

                // Get active broadcasts to update
                val broadcasts = api.listBroadcasts()
                // Status matching ignores case, and the first broadcast in the returned order
                // wins. For example, [complete, ready, live] selects the "ready" one.
                val target = broadcasts.firstOrNull { it.status.equals("live", true) || it.status.equals("testing", true) || it.status.equals("ready", true) }
                if (target == null) {
                    withContext(Dispatchers.Main) {
                        Toast.makeText(requireContext(), "YouTube title/desc saved locally", Toast.LENGTH_SHORT).show()
                    }
                    // With no matching broadcast, nothing is sent and the user is told the values
                    // were only stored locally.
                    return@launch
                }

                // Errors here or in listBroadcasts are absorbed by runCatching, so a failed update
                // shows no toast.
                api.updateBroadcastSnippet(target.id, title, desc)

                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), "YouTube Live metadata updated!", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not kept alive; background
        // callbacks rely on this null to skip view updates.
        _binding = null
    }
}
