/*
 * Builds the settings screen entirely in code, as one vertical column inside a ScrollView, adding
 * each section top to bottom in onCreate. Most controls are bound to a MurmurSettings property,
 * either through a KMutableProperty0 or through a pair of read and write lambdas. They read the
 * value once when built and write it on every change. The account section is a separate container
 * that showAccount clears and rebuilds. It is driven by the backend's onAccountChanged callback,
 * which is installed after the column is built and cleared in onDestroy. Usage totals are read on
 * a worker thread and posted back through the main Handler.
 */
package com.obneza.keyboard

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import kotlin.reflect.KMutableProperty0

/**
 * The launcher screen, built in code: enabling the keyboard, the account, the usage figures and
 * every setting of [MurmurSettings] in one scrolling column. Each control reads its value when
 * the screen opens and writes it back on change.
 */
class SettingsActivity : Activity() {
    /**
     * Created first in onCreate; every bound control reads and writes through this one instance.
     */
    private lateinit var settings: MurmurSettings
    private lateinit var backend: Backend
    /**
     * Lets loadUsage hand the worker thread's totals back to the UI thread, the only thread
     * allowed to touch views.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * section, row, switch, choiceRow, slider and snippetList all append here, so the order of
     * calls in onCreate is the order on screen.
     */
    private lateinit var column: LinearLayout
    /**
     * Its place in column is fixed once; showAccount only swaps its children.
     */
    private lateinit var account: LinearLayout
    /**
     * Empty until the background read in loadUsage finishes.
     */
    private lateinit var usage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = MurmurSettings(this)
        backend = Backend.get(this)
        column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, 0, 0, dp(24))
        }

        section(R.string.settings_setup)
        row(R.string.settings_enable, getString(R.string.settings_enable_summary)) {
            startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        }

        section(R.string.settings_account)
        // Added to column before showAccount fills it, so every redraw keeps the section under its
        // heading.
        account = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(account)
        showAccount()

        section(R.string.settings_usage)
        usage = TextView(this).apply {
            textSize = 15f
            setLineSpacing(0f, 1.2f)
            setPadding(dp(16), dp(4), dp(16), dp(4))
        }
        column.addView(usage)

        section(R.string.settings_voice)
        // A lateinit local lets the click lambda reach the summary view that row returns; the
        // lambda can only run after the assignment.
        lateinit var languages: TextView
        languages = row(R.string.settings_languages, languagesSummary()) { pickLanguages(languages) }
        column.addView(TextView(this).apply {
            setText(R.string.settings_custom_words)
            textSize = 16f
            setPadding(dp(16), dp(12), dp(16), 0)
        })
        column.addView(EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(settings.contextTerms.joinToString("\n"))
            // Added after the text is set, so opening the screen writes nothing.
            addTextChangedListener(object : TextWatcher {
                // Every keystroke saves the whole field again, split by lines() into one term per
                // line.
                override fun afterTextChanged(s: Editable) { settings.contextTerms = s.lines() }
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            })
        }, inset())
        switch(R.string.settings_ignore_voices, settings::ignoreOtherVoices)
        lateinit var voice: TextView
        // The callback handed to VoiceSetup recomputes this summary from voicePrint.
        voice = row(R.string.voice_setup_title, voiceSummary()) {
            VoiceSetup(this, settings) { voice.text = voiceSummary() }.show()
        }
        switch(R.string.settings_auto_stop, settings::autoStop)
        switch(R.string.settings_pause_media, settings::pauseMedia)
        switch(R.string.settings_voice_commands, settings::voiceCommands)
        // Index 0 is "don't translate", stored as "".
        val targets = MurmurSettings.TRANSLATE_LANGUAGES
        // The +1 shifts the stored language past the none entry, so targets[2] shows as index 3. A
        // translateTo not in targets gives indexOf -1, which lands on 0, the none label.
        choiceRow(R.string.settings_translate, listOf(getString(R.string.settings_translate_none)) + targets,
            { targets.indexOf(settings.translateTo) + 1 }) { settings.translateTo = if (it == 0) "" else targets[it - 1] }
        switch(R.string.settings_ai_cleanup, settings::aiCleanup)
        // Labels and stored values are the same TONES list, so the picked index maps straight back
        // to the tone to save.
        choiceRow(R.string.settings_tone, AiCleanup.TONES, { AiCleanup.TONES.indexOf(settings.cleanupTone) }) {
            settings.cleanupTone = AiCleanup.TONES[it]
        }
        switch(R.string.settings_allow_cursing, settings::allowCursing)

        // Both lists share one editor; only the bound property differs.
        snippetList(R.string.settings_snippets, settings::snippets)
        snippetList(R.string.settings_replacements, settings::replacements)

        section(R.string.settings_typing)
        switch(R.string.settings_autocorrect, settings::autoCorrect)
        switch(R.string.settings_trailing_space, settings::addTrailingSpace)
        switch(R.string.settings_remember_typing, settings::rememberTyping)
        row(R.string.settings_forget, getString(R.string.settings_forget_summary)) {
            // Runs on each tap with no confirmation; the toast is the only feedback.
            settings.forgetRemembered()
            Toast.makeText(this, R.string.settings_forgotten, Toast.LENGTH_SHORT).show()
        }
        // Min 0 and step 1 make the bar's progress equal the percentage.
        slider(R.string.settings_vibration, 0, 100, 1, settings::vibrationPercent)
        // The bar counts steps above MIN_KEY_HEIGHT; slider converts back with min + progress *
        // step.
        slider(
            R.string.settings_key_height, MurmurSettings.MIN_KEY_HEIGHT, MurmurSettings.MAX_KEY_HEIGHT,
            MurmurSettings.KEY_HEIGHT_STEP, settings::keyHeightPercent,
        )

        // Wrapped and shown only after every section has been added.
        setContentView(ScrollView(this).apply { addView(column) })
        askPermissions()
        // The plan and words left change on the server; the answer redraws the account section.
        backend.onAccountChanged = { showAccount() }
        // Requested only after the callback is installed, so its answer cannot arrive before
        // anything listens for it.
        backend.refresh()
        loadUsage()
    }

    override fun onDestroy() {
        // The backend outlives this screen and must not redraw it once it is gone.
        backend.onAccountChanged = null
        super.onDestroy()
    }

    /** On first open, asks for the microphone and the notifications, each only once ever. */
    private fun askPermissions() {
        // Collected so that both permissions go out in a single request.
        val wanted = mutableListOf<String>()
        if (!settings.micPermissionRequested && !granted(Manifest.permission.RECORD_AUDIO)) {
            // Marked before asking, so a denial or a dismissed prompt still counts as asked and
            // the prompt never repeats.
            settings.micPermissionRequested = true
            wanted += Manifest.permission.RECORD_AUDIO
        }
        // Notifications need asking only from Android 13 on.
        if (Build.VERSION.SDK_INT >= 33 && !settings.notificationsRequested &&
            !granted(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            settings.notificationsRequested = true
            wanted += Manifest.permission.POST_NOTIFICATIONS
        }
        // This class does not override onRequestPermissionsResult, so the request code is not read
        // back.
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), 1)
    }

    private fun granted(permission: String) = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    /** The account section: the sign-in form, or the signed-in account with its plan. */
    private fun showAccount() {
        // Cleared first, so each call rebuilds the section whichever state it was in before.
        account.removeAllViews()
        if (backend.isSignedIn) {
            account.addView(line(backend.email).apply { textSize = 16f })
            // While the backend has no account data, only the email and the buttons show; the plan
            // lines appear on a later redraw.
            backend.account?.let { me ->
                account.addView(line(getString(R.string.settings_plan, me.plan)))
                // Words left are shown only for a plan that is not unlimited and reports a count;
                // otherwise words used show, falling back to wordsThisWeek when wordsUsed is null.
                // For example, an unlimited plan with wordsLeft 500 still shows words used.
                account.addView(line(
                    if (me.wordsLeft != null && !me.unlimited) getString(R.string.settings_words_left, me.wordsLeft)
                    else getString(R.string.settings_words_used, me.wordsUsed ?: me.wordsThisWeek)
                ))
            }
            account.addView(buttons(
                R.string.settings_sign_out to { backend.signOut() },
                R.string.settings_delete_account to ::deleteAccount,
            ))
            // A signed-in user skips the sign-in form below.
            return
        }
        val email = EditText(this).apply {
            setHint(R.string.settings_email)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        val password = password()
        // Stays hidden until a failed request fills it; each new attempt hides it again.
        val error = line("").apply {
            setTextColor(0xFFD93025.toInt())
            visibility = View.GONE
        }
        // A success redraws the section through onAccountChanged; a failure shows the server's words.
        fun send(create: Boolean) {
            error.visibility = View.GONE
            // The email is trimmed, but the password is sent exactly as typed; the same form
            // serves sign-in and account creation, chosen by create.
            backend.signIn(email.text.toString().trim(), password.text.toString(), create) { result ->
                result.onFailure {
                    error.text = errorText(it)
                    error.visibility = View.VISIBLE
                }
            }
        }
        account.addView(email, inset())
        account.addView(password, inset())
        account.addView(error)
        account.addView(buttons(
            R.string.settings_sign_in to { send(false) },
            R.string.settings_create_account to { send(true) },
        ))
    }

    /** Asks for the password, and keeps the dialog open with the server's error when it is refused. */
    private fun deleteAccount() {
        val password = password()
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.settings_delete_account)
            .setMessage(R.string.settings_delete_message)
            .setView(padded(password))
            .setPositiveButton(R.string.settings_delete, null)
            .setNegativeButton(R.string.snippet_cancel, null)
            .create()
        // The button only exists once the dialog is shown; replacing its click listener there
        // stops the dialog from dismissing itself on every tap.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A deleted account signs out, which redraws the account section.
                backend.deleteAccount(password.text.toString()) { result ->
                    result.fold({ dialog.dismiss() }, { password.error = errorText(it) })
                }
            }
        }
        dialog.show()
    }

    /** The server's own message, or a plain one when the server could not be reached. */
    private fun errorText(e: Throwable) =
        (e as? Backend.Failure)?.message ?: getString(R.string.settings_network_error)

    /** Words and cost per period, read off the main thread. */
    private fun loadUsage() {
        // Created on the main thread, then used and closed on the worker thread.
        val stats = WordStats(this)
        thread(name = "murmur-usage") {
            val totals = stats.totals()
            // Closed right after the single read; nothing else on the thread needs it.
            stats.close()
            main.post {
                val periods = listOf(
                    R.string.settings_today to totals.today,
                    R.string.settings_week to totals.week,
                    R.string.settings_month to totals.month,
                )
                // Produces one line per period with words, cost and pending, then a final line of
                // minutes saved computed from the month's words only.
                usage.text = (periods.map { (label, p) ->
                    getString(R.string.settings_usage_line, getString(label), p.words, p.cost, p.pending)
                } + getString(R.string.settings_minutes_saved, TextEdits.minutesSaved(totals.month.words)))
                    .joinToString("\n")
            }
        }
    }

    /**
     * For example, two hints show as their two names joined by a comma; with no hints, the
     * any-language text shows instead.
     */
    private fun languagesSummary() = settings.languageHints.joinToString(", ") { SpeechLanguages.nameOf(it) }
        .ifEmpty { getString(R.string.settings_languages_any) }

    /** Every speech language by name; the picks are saved in that order. */
    private fun pickLanguages(summary: TextView) {
        // Sorted once, and this same order indexes both checked and the list saved.
        val entries = SpeechLanguages.ALL.entries.sortedWith(SettingsActivityPickLanguagesComparator())
        val hints = settings.languageHints
        // Current hints are pre-checked; a hint with no entry in ALL has no row, so it is dropped
        // on save.
        val checked = BooleanArray(entries.size) { entries[it].key in hints }
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_languages)
            .setMultiChoiceItems(entries.map { it.value }.toTypedArray(), checked) { _, i, on -> checked[i] = on }
            .setPositiveButton(R.string.settings_save) { _, _ ->
                settings.languageHints = entries.filterIndexed { i, _ -> checked[i] }.map { it.key }
                // Refreshed only on save; cancelling discards the checked array and leaves the
                // setting as it was.
                summary.text = languagesSummary()
            }
            .setNegativeButton(R.string.snippet_cancel, null)
            .show()
    }

    private fun voiceSummary() =
        getString(if (settings.voicePrint != null) R.string.settings_voice_set else R.string.settings_voice_not_set)

    /** A section of [Snippet]s: a row per snippet opening its dialog, and an Add row. */
    private fun snippetList(title: Int, items: KMutableProperty0<List<Snippet>>) {
        section(title)
        // fill is passed to editSnippet as done, so every save or remove rebuilds the rows from
        // the property.
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        column.addView(list)
        fun fill() {
            list.removeAllViews()
            // Each row captures its index, and since every change rebuilds all rows, the indexes
            // stay in step with the list.
            items.get().forEachIndexed { i, s -> list.addView(rowView(s.trigger, s.text) { editSnippet(items, i, ::fill) }) }
            list.addView(rowView(getString(R.string.settings_add), null) { editSnippet(items, -1, ::fill) })
        }
        fill()
    }

    /** The trigger-and-text dialog; [index] -1 adds, any other edits or removes that entry. */
    private fun editSnippet(items: KMutableProperty0<List<Snippet>>, index: Int, done: () -> Unit) {
        // getOrNull turns -1 into null, which is how the dialog knows it is adding rather than
        // editing.
        val old = items.get().getOrNull(index)
        val trigger = EditText(this).apply {
            setHint(R.string.settings_trigger)
            setSingleLine()
            setText(old?.trigger)
        }
        val text = EditText(this).apply {
            setHint(R.string.settings_text)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setText(old?.text)
        }
        fun save(list: List<Snippet>) {
            items.set(list)
            done()
        }
        AlertDialog.Builder(this)
            .setTitle(if (old == null) R.string.settings_add else R.string.settings_edit)
            .setView(padded(trigger, text))
            .setPositiveButton(R.string.settings_save) { _, _ ->
                val s = Snippet(trigger.text.toString().trim(), text.text.toString())
                // Without a trigger or a text there is nothing to insert.
                if (s.trigger.isEmpty() || s.text.isBlank()) return@setPositiveButton
                // The list is read again at save time, then the new entry is appended or the one
                // at index is replaced.
                save(items.get().toMutableList().apply { if (old == null) add(s) else set(index, s) })
            }
            .setNegativeButton(R.string.snippet_cancel, null)
            .apply {
                // Remove is offered only when editing an existing entry.
                if (old != null) setNeutralButton(R.string.settings_remove) { _, _ ->
                    save(items.get().filterIndexed { i, _ -> i != index })
                }
            }
            .show()
    }

    // ---- rows ----

    private fun section(title: Int) = column.addView(TextView(this).apply {
        setText(title)
        textSize = 14f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(getColor(R.color.accent))
        setPadding(dp(16), dp(24), dp(16), dp(4))
    })

    /** A tappable row of a title over a summary; returns the summary to update. */
    private fun row(title: Int, summary: CharSequence, onClick: () -> Unit): TextView {
        val row = rowView(getString(title), summary, onClick)
        column.addView(row)
        // Child 1 is the summary TextView, the second view added in rowView.
        return row.getChildAt(1) as TextView
    }

    private fun rowView(title: CharSequence, summary: CharSequence?, onClick: () -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(16), dp(12), dp(16), dp(12))
        // Resolves the theme's selectable background, so the row shows touch feedback.
        val ripple = TypedValue().also { theme.resolveAttribute(android.R.attr.selectableItemBackground, it, true) }
        setBackgroundResource(ripple.resourceId)
        val primary = TypedValue().also { theme.resolveAttribute(android.R.attr.textColorPrimary, it, true) }
        addView(TextView(context).apply { text = title; textSize = 16f; setTextColor(getColorStateList(primary.resourceId)) })
        addView(TextView(context).apply {
            text = summary
            textSize = 14f
            alpha = 0.7f
            // A null summary hides the line, as the Add row in snippetList does.
            if (summary == null) visibility = View.GONE
        })
        setOnClickListener { onClick() }
    }

    /** A switch bound to a Boolean setting. */
    private fun switch(label: Int, value: KMutableProperty0<Boolean>) = column.addView(Switch(this).apply {
        setText(label)
        textSize = 16f
        // Checked before the listener is attached, so building the switch writes nothing back.
        isChecked = value.get()
        setPadding(dp(16), dp(12), dp(16), dp(12))
        setOnCheckedChangeListener { _, on -> value.set(on) }
    })

    /** A row that picks one of [labels] in a dialog; [index] reads the current pick, [pick] saves one. */
    private fun choiceRow(title: Int, labels: List<String>, index: () -> Int, pick: (Int) -> Unit) {
        lateinit var summary: TextView
        // index() is called again each time the dialog opens, so it marks the pick saved most
        // recently.
        summary = row(title, labels[index()]) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setSingleChoiceItems(labels.toTypedArray(), index()) { dialog, i ->
                    pick(i)
                    summary.text = labels[i]
                    dialog.dismiss()
                }
                .setNegativeButton(R.string.snippet_cancel, null)
                .show()
        }
    }

    /** A slider from [min] to [max] in [step]s under a label showing the value in percent. */
    private fun slider(label: Int, min: Int, max: Int, step: Int, value: KMutableProperty0<Int>) {
        val text = TextView(this).apply {
            textSize = 16f
            setPadding(dp(16), dp(12), dp(16), 0)
        }
        val bar = SeekBar(this)
        fun show(v: Int) {
            // label is a format string that takes the value.
            text.text = getString(label, v)
            // Screen readers announce the same text as the visible label.
            bar.contentDescription = text.text
        }
        show(value.get())
        // Worked example: min 50, max 150 and step 10 give a bar max of 10. A stored 80 gives
        // progress 3, and progress 3 saves 50 + 30 = 80.
        bar.max = (max - min) / step
        // Integer division moves a stored value that falls between steps down to the step below.
        bar.progress = (value.get() - min) / step
        // Attached after progress is set, so opening the screen writes nothing; afterwards every
        // move saves at once.
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                value.set(min + progress * step)
                show(min + progress * step)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        column.addView(text)
        column.addView(bar, inset())
    }

    private fun line(text: CharSequence) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setPadding(dp(16), dp(4), dp(16), dp(4))
    }

    private fun password() = EditText(this).apply {
        setHint(R.string.settings_password)
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    }

    /**
     * Uses the default horizontal orientation, so the buttons sit side by side in the order given.
     */
    private fun buttons(vararg actions: Pair<Int, () -> Unit>) = LinearLayout(this).apply {
        setPadding(dp(12), dp(4), dp(12), dp(4))
        for ((label, action) in actions) addView(Button(context).apply {
            setText(label)
            setOnClickListener { action() }
        })
    }

    /** Dialog content with the dialog's side margins. */
    private fun padded(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(20), dp(8), dp(20), 0)
        views.forEach { addView(it) }
    }

    /** Full width with the column's side margins. */
    private fun inset() = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { setMargins(dp(12), 0, dp(12), 0) }
}
