/*
 * Turns dictated phrases that end in "emoji" or "emojis" into emoji characters inside a larger
 * text, and leaves the rest of the text as it was. The object builds two fixed tables when it is
 * first used: a pattern that finds a run of one to four words directly before the trigger word,
 * and a map from lowercase spoken names to emoji strings. replace finds each run, tries ever
 * shorter tails of it against the map through lookup, and swaps the matched tail and the trigger
 * word for the emoji while keeping the earlier words. Nothing changes after the map is built, so
 * calls share no mutable state.
 */
package com.obneza.keyboard

/**
 * Replaces spoken emoji names followed by the word "emoji" with the actual emoji character.
 *
 * The name must sit immediately before the literal word "emoji", so typed or dictated text
 * containing words like "smile" is never altered unless the word "emoji" follows it.
 *
 *   "I'm so happy smiley emoji" -> "I'm so happy 😊"
 *   "meeting at noon thumbs up emoji" -> "meeting at noon 👍"
 */
object Emoji {
    // one to four words before "emoji" (so "ok hand emoji" still matches)
    private val spoken =
        Regex("""(?<![\p{L}'])((?:[\p{L}\d'-]+\s+){1,4})emojis?(?![\p{L}])""", RegexOption.IGNORE_CASE)

    /**
     * Only leading articles of a candidate tail are removed, and they are not put back into the
     * output. For "send the fire emoji", the tail "the fire" becomes "fire" and gives 🔥, so the
     * result is "send 🔥" and the "the" is gone.
     */
    private val articles = setOf("a", "an", "the", "some")

    /**
     * Keys are lowercase, single-spaced names with hyphens written as spaces, because that is the
     * form replace builds before it calls lookup. A value may be more than one character, as
     * "party time" shows. If a name were added twice, the later add would win, since put
     * overwrites.
     */
    private val NAMES: Map<String, String> = buildMap {
        // Maps every given name to the same emoji. The aliases cover the different ways speech
        // recognition may spell one idea.
        fun add(emoji: String, vararg names: String) { names.forEach { put(it, emoji) } }

        // smileys / faces
        add("😊", "smiley", "smiley face", "smile", "smiling", "smiling face", "happy", "happy face", "blush", "blushing")
        add("😀", "grin", "grinning", "grinning face", "big smile")
        add("😁", "beaming", "beaming face", "cheesy grin")
        add("😂", "laughing", "laugh", "lol", "crying laughing", "laughing crying", "tears of joy", "laughing so hard", "joy")
        add("🤣", "rolling on the floor laughing", "rofl", "rolling laughing")
        add("😅", "sweat smile", "nervous laugh", "sweating smile", "phew")
        add("😆", "squinting laughing", "haha")
        add("😉", "wink", "winking", "winky", "winky face", "winking face")
        add("😍", "heart eyes", "heart eye", "love eyes", "in love")
        add("🥰", "smiling with hearts", "hearts face", "loving", "adore")
        add("😘", "kiss", "kissing", "blowing a kiss", "blow kiss", "kissy", "kissy face")
        add("😋", "yum", "yummy", "delicious", "tongue out smile")
        add("😛", "tongue", "tongue out", "sticking out tongue")
        add("😜", "winking tongue", "crazy face", "silly", "silly face")
        add("🤪", "zany", "goofy", "goofy face")
        add("😎", "cool", "sunglasses", "cool face", "sunglasses face")
        add("🤓", "nerd", "nerdy", "geek")
        add("🤩", "star struck", "starstruck", "star eyes")
        add("🥳", "party face", "partying", "partying face", "celebrate face")
        add("😏", "smirk", "smirking", "smirky")
        add("😐", "neutral", "neutral face", "straight face", "meh")
        add("😑", "expressionless", "blank face")
        add("😶", "no mouth", "speechless")
        add("🙄", "eye roll", "eyeroll", "rolling eyes", "rolling my eyes")
        add("😬", "grimace", "grimacing", "awkward", "yikes", "cringe")
        add("😌", "relieved", "content", "calm")
        add("😔", "pensive", "sad", "sad face", "disappointed")
        add("😢", "crying", "cry", "tear", "teary")
        add("😭", "sobbing", "sob", "loudly crying", "bawling")
        add("😞", "dejected", "let down")
        add("😟", "worried", "concerned")
        add("😕", "confused", "confused face", "puzzled")
        add("🤔", "thinking", "thinking face", "hmm", "hmmm")
        add("🤨", "raised eyebrow", "skeptical", "suspicious")
        add("🤫", "shush", "shushing", "quiet", "secret")
        add("🤭", "giggle", "giggling", "hand over mouth", "oops")
        add("🤗", "hug", "hugging", "hugs", "hugging face")
        add("😴", "sleeping", "sleepy", "asleep", "zzz")
        add("🥱", "yawn", "yawning", "bored", "tired")
        add("😪", "sleepy face")
        add("😷", "mask", "sick", "face mask")
        add("🤒", "fever", "thermometer face")
        add("🤢", "nauseous", "nauseated", "green face")
        add("🤮", "vomit", "vomiting", "throw up", "puke", "puking")
        add("🤧", "sneeze", "sneezing")
        add("🥵", "hot", "hot face", "sweating")
        add("🥶", "cold", "cold face", "freezing")
        add("😵", "dizzy", "dizzy face")
        add("🤯", "mind blown", "exploding head", "mind blowing")
        add("😳", "flushed", "embarrassed", "blushing face", "shocked face")
        add("🥺", "pleading", "puppy eyes", "puppy dog eyes", "pleading face", "please face")
        add("😮", "surprised", "wow", "open mouth", "surprise")
        add("😱", "screaming", "scream", "terrified", "screaming in fear")
        add("😨", "fearful", "scared", "afraid")
        add("😤", "huffing", "frustrated", "triumph")
        add("😠", "angry", "angry face", "mad")
        add("😡", "furious", "rage", "pouting", "red face")
        add("🤬", "cursing", "swearing", "symbols on mouth")
        add("😈", "devil", "smiling devil", "evil", "evil grin", "devilish")
        add("👿", "angry devil", "imp")
        add("💀", "skull", "dying")
        add("👻", "ghost")
        add("👽", "alien")
        add("🤖", "robot")
        add("💩", "poop", "pile of poo", "poo")
        add("🤡", "clown")
        add("😇", "angel", "halo", "innocent")
        add("🙃", "upside down", "upside down face", "upside down smile")
        add("🙂", "slight smile", "slightly smiling", "slightly smiling face")
        add("☹️", "frown", "frowning", "frowny", "frowny face")
        add("🫠", "melting", "melting face")
        add("🫡", "salute", "saluting")
        add("🤐", "zipper mouth", "zip it", "lips sealed")
        add("🥲", "smiling with tear", "happy tears", "smile with tear")
        add("🤑", "money face", "money mouth")
        add("🤤", "drooling", "drool")

        // gestures / body
        add("👍", "thumbs up", "thumb up", "thumbsup")
        add("👎", "thumbs down", "thumb down", "dislike")
        add("👏", "clap", "clapping", "applause", "clapping hands")
        add("🙌", "raised hands", "hands up", "hallelujah", "praise")
        add("🙏", "pray", "praying", "praying hands", "prayer")
        add("👋", "wave", "waving", "waving hand")
        add("👌", "ok", "okay", "ok hand", "okay hand", "perfect")
        add("✌️", "peace", "peace sign", "victory")
        add("🤞", "fingers crossed", "crossed fingers", "good luck")
        add("🤝", "handshake", "shake hands", "deal")
        add("💪", "muscle", "flex", "flexing", "strong", "bicep", "biceps", "strength")
        add("👊", "fist bump", "punch", "fist")
        add("✊", "raised fist")
        add("🤘", "rock on", "rock", "horns", "metal")
        add("🤙", "call me", "shaka", "hang loose")
        add("👉", "point right", "pointing right", "finger pointing right")
        add("👈", "point left", "pointing left", "finger pointing left")
        add("👆", "point up", "pointing up")
        add("👇", "point down", "pointing down")
        add("☝️", "index finger up", "one sec", "one second")
        add("🖕", "middle finger")
        add("✍️", "writing", "writing hand")
        // The apostrophe is part of the word character class and each word counts once, so this
        // four-word name still fits the one-to-four word limit.
        add("🤷", "shrug", "shrugging", "idk", "i don't know")
        add("🤦", "facepalm", "face palm")
        add("🙋", "raising hand", "raise hand")
        add("🙈", "see no evil", "see no evil monkey", "monkey covering eyes")
        add("🙉", "hear no evil")
        add("🙊", "speak no evil")
        add("👀", "eyes", "looking", "side eye")
        add("👁️", "eye")
        add("🧠", "brain", "smart")
        add("💋", "lips", "kiss mark", "lipstick kiss")
        add("👶", "baby")
        add("🎅", "santa", "santa claus")

        // hearts / symbols
        add("❤️", "heart", "red heart", "love heart")
        add("🧡", "orange heart")
        add("💛", "yellow heart")
        add("💚", "green heart")
        add("💙", "blue heart")
        add("💜", "purple heart")
        add("🖤", "black heart")
        add("🤍", "white heart")
        add("🤎", "brown heart")
        add("🩷", "pink heart")
        add("💔", "broken heart", "heartbroken", "heart break", "heartbreak")
        add("💕", "two hearts", "hearts")
        add("💖", "sparkling heart")
        // Digit-only keys can be reached because the word pattern accepts digits, so "100 emoji"
        // becomes 💯.
        add("💯", "100", "hundred", "one hundred", "hundred points", "a hundred")
        add("🔥", "fire", "flame", "lit", "hot fire")
        add("✨", "sparkles", "sparkle", "sparkly", "magic")
        add("⭐", "star")
        add("🌟", "glowing star", "shining star")
        add("⚡", "lightning", "lightning bolt", "zap")
        add("💥", "boom", "explosion", "collision")
        add("💫", "dizzy star")
        add("💤", "sleep", "snoring")
        add("💬", "speech bubble")
        add("💭", "thought bubble", "thought")
        add("✅", "check", "check mark", "checkmark", "tick", "green check", "check box")
        add("✔️", "check mark button")
        add("❌", "x", "cross", "cross mark", "red x")
        add("⚠️", "warning", "caution", "alert")
        add("❗", "exclamation", "exclamation mark", "exclamation point")
        add("❓", "question", "question mark")
        add("🚫", "prohibited", "forbidden", "not allowed")
        add("🛑", "stop", "stop sign")
        add("➡️", "right arrow", "arrow right", "arrow")
        add("⬅️", "left arrow", "arrow left")
        add("⬆️", "up arrow", "arrow up")
        add("⬇️", "down arrow", "arrow down")
        add("🔴", "red circle", "red dot")
        add("🟢", "green circle", "green dot")

        // objects / celebration
        add("🎉", "party", "party popper", "tada", "celebration", "celebrate", "confetti", "congrats", "congratulations", "hooray")
        add("🎊", "confetti ball")
        add("🎈", "balloon")
        add("🎂", "cake", "birthday", "birthday cake")
        add("🎁", "gift", "present")
        add("🏆", "trophy", "winner", "champion")
        add("🥇", "gold medal", "first place", "medal")
        add("🎯", "bullseye", "target", "direct hit", "dart")
        add("💡", "light bulb", "lightbulb", "idea")
        add("📌", "pin", "pushpin")
        add("📎", "paperclip", "paper clip")
        add("📝", "memo", "notepad")
        add("📅", "calendar", "date")
        add("⏰", "alarm", "alarm clock")
        add("⏳", "hourglass", "waiting")
        add("📞", "phone", "telephone")
        add("📱", "cell phone", "mobile phone", "smartphone", "iphone")
        add("💻", "laptop", "computer")
        add("📧", "email", "e mail")
        add("📷", "camera", "photo")
        add("🎵", "music", "music note", "musical note", "note music")
        add("🎶", "music notes", "notes music")
        add("🔔", "bell", "notification")
        add("🔒", "lock", "locked")
        add("🔑", "key")
        add("💰", "money bag", "money")
        add("💵", "dollar", "dollars", "cash", "dollar bill")
        add("💸", "money with wings", "flying money")
        add("📈", "chart up", "chart increasing", "growth", "trending up", "stonks")
        add("📉", "chart down", "chart decreasing", "trending down")
        add("🚀", "rocket", "rocket ship", "launch", "to the moon")
        add("✈️", "airplane", "plane", "flight")
        add("🚗", "car", "red car")
        add("🏠", "house", "home")
        add("🌍", "earth", "globe", "world", "planet")
        add("☀️", "sun", "sunny", "sunshine")
        add("🌙", "moon", "crescent moon", "night")
        add("☁️", "cloud", "cloudy")
        add("🌧️", "rain", "rainy", "rain cloud")
        add("❄️", "snow", "snowflake")
        add("🌈", "rainbow")
        add("☕", "coffee", "hot coffee", "tea", "hot beverage")
        add("🍺", "beer", "beer mug")
        add("🍻", "cheers", "clinking beers", "beers")
        add("🥂", "clinking glasses", "toast", "champagne glasses")
        add("🍷", "wine", "wine glass", "red wine")
        add("🍾", "champagne", "bottle with popping cork")
        add("🍕", "pizza", "pizza slice")
        add("🍔", "burger", "hamburger", "cheeseburger")
        add("🍟", "fries", "french fries")
        add("🌮", "taco", "tacos")
        add("🍣", "sushi")
        add("🍩", "donut", "doughnut")
        add("🍪", "cookie", "cookies")
        add("🍰", "cake slice", "shortcake", "piece of cake")
        add("🍿", "popcorn")
        add("🍎", "apple", "red apple")
        add("🍌", "banana")
        add("🍑", "peach")
        add("🍆", "eggplant", "aubergine")
        add("🥑", "avocado")
        add("🌶️", "chili", "chili pepper", "hot pepper", "spicy")
        add("🌹", "rose", "red rose")
        add("🌸", "cherry blossom", "blossom", "flower pink")
        add("🌻", "sunflower")
        add("🌺", "hibiscus", "flower")
        add("💐", "bouquet", "flowers")
        add("🌱", "seedling", "plant", "sprout")
        add("🌲", "tree", "evergreen", "pine tree")
        add("🎄", "christmas tree", "christmas")
        add("🎃", "pumpkin", "jack o lantern", "halloween")
        add("🐶", "dog", "puppy", "dog face")
        add("🐱", "cat", "kitty", "kitten", "cat face")
        add("🐭", "mouse")
        add("🐰", "bunny", "rabbit")
        add("🦊", "fox")
        add("🐻", "bear")
        add("🐼", "panda")
        add("🐨", "koala")
        add("🦁", "lion")
        add("🐯", "tiger")
        add("🐮", "cow")
        add("🐷", "pig")
        add("🐸", "frog")
        add("🐵", "monkey", "monkey face")
        add("🐔", "chicken")
        add("🐧", "penguin")
        add("🐦", "bird")
        add("🦄", "unicorn")
        add("🐝", "bee", "honeybee")
        add("🦋", "butterfly")
        add("🐢", "turtle")
        add("🐍", "snake")
        add("🐙", "octopus")
        add("🐬", "dolphin")
        add("🐳", "whale")
        add("🦈", "shark")
        add("🐴", "horse")
        add("🐐", "goat", "goat animal")
        add("🦆", "duck")
        add("🦖", "dinosaur", "t rex", "trex")
        add("⚽", "soccer", "soccer ball", "football ball")
        add("🏈", "football", "american football")
        add("🏀", "basketball")
        add("⚾", "baseball")
        add("🎾", "tennis")
        add("⛳", "golf")
        add("🎮", "video game", "game controller", "gaming", "controller")
        add("🎲", "dice", "die", "game die")
        add("🏃", "running", "runner")
        add("🏋️", "weightlifting", "weights", "gym", "lifting")
        add("🧘", "yoga", "meditation", "meditate")
        add("🛌", "bed", "in bed")
        add("💅", "nail polish", "nails", "sassy")
        add("💃", "dancing", "dancer", "dancing woman")
        add("🕺", "dancing man", "man dancing")
        // Shows that a value can be a sequence of two emoji. It is inserted exactly as stored.
        add("🥳🎉", "party time")
    }

    fun replace(text: String): String {
        // This is a shortcut only. The pattern needs the letters "emoji" to match, so without them
        // no replacement can happen and the original string is returned as is.
        if (!text.contains("emoji", ignoreCase = true)) return text
        // The lookbehind stops a run from starting in the middle of a word or just after an
        // apostrophe. The lookahead means "emojify" is not matched. The trigger word is always
        // consumed, whatever the lambda returns.
        return spoken.replace(text) { m ->
            val phrase = m.groupValues[1].trim()
            // The captured group always holds at least one word, and it is trimmed, so the split
            // gives no empty tokens. A hyphenated word such as "thumbs-up" counts as one word
            // here.
            val words = phrase.split(Regex("\\s+"))
            // Try the whole phrase, then progressively drop leading words: the phrase before
            // "emoji" may include ordinary speech, so the name has to be found inside it.
            for (startIndex in words.indices) {
                // Lowercasing and turning hyphens into spaces happen only on the candidate, so
                // "Thumbs-Up" becomes "thumbs up" and matches. The prefix keeps the original
                // casing.
                val core = words.drop(startIndex).map { it.lowercase().replace('-', ' ') }
                    .dropWhile { it in articles }
                // Tails are tried from longest to shortest, so the longest known name wins.
                // "raised fist emoji" gives ✊ and not the 👊 that "fist" alone would give.
                val emoji = lookup(core.joinToString(" ")) ?: continue
                // Words before the matched name are kept as spoken; leading articles are dropped.
                val prefix = words.take(startIndex).joinToString(" ")
                // return@replace leaves only the lambda and supplies this match's replacement. The
                // outer function keeps scanning for further matches.
                return@replace if (prefix.isEmpty()) emoji else "$prefix $emoji"
            }
            // If no tail names an emoji, the whole match is put back unchanged, trigger word
            // included. "hello there emoji" stays as typed.
            m.value
        }
    }

    /**
     * Tries forms of one candidate in a fixed order: the exact name, the name without a trailing "
     * face", the name with " face" added, and finally the name with one trailing "s" removed. The
     * first hit is returned.
     */
    private fun lookup(name: String): String? {
        // An empty name happens when every word of a tail was an article. For "the emoji", the
        // only tail becomes empty, so nothing is replaced.
        if (name.isEmpty()) return null
        // An exact key comes before all fallbacks, so "hearts" gives 💕 rather than the ❤️ that the
        // plural rule would reach.
        NAMES[name]?.let { return it }
        // speech may add or leave out "face" after the name
        NAMES[name.removeSuffix(" face")]?.let { return it }
        // Covers names stored only with "face". "thermometer" becomes "thermometer face" and gives
        // 🤒.
        NAMES["$name face"]?.let { return it }
        // naive plural -> singular fallback
        if (name.endsWith('s')) NAMES[name.dropLast(1)]?.let { return it }
        // null tells replace to try the next shorter tail.
        return null
    }
}
