package com.obneza.keyboard

/** The emoji panel's categories: the tab icon and the emojis it shows. */
object Emojis {
    class Category(val icon: String, val emojis: List<String>)

    private fun category(icon: String, emojis: String) =
        Category(icon, emojis.split(' '))

    val CATEGORIES = listOf(
        category("😀", "😀 😁 😂 🤣 😊 😉 😍 🥰 😘 😋 😛 😜 😎 🤓 🤩 🥳 😏 😐 🙄 😬 😌 😔 😢 😭 😟 😕 😮 😱 😡 🤔 😴 🤗"),
        category("👍", "👍 👎 👏 🙌 🙏 👋 👌 ✌️ 🤞 💪 👀 🤷 🤦 💃 🕺"),
        category("❤️", "❤️ 🧡 💛 💚 💙 💜 🖤 💔 💕 💯 ✨ 🔥 ⭐ 🎉"),
        category("🐶", "🐶 🐱 🐭 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🦋 🌸 🌻 🌲 🌈 ☀️ 🌙 ⛄"),
        category("🍕", "🍎 🍌 🍇 🍓 🍒 🥑 🍔 🍕 🌮 🍣 🍩 🍪 🎂 ☕ 🍺 🍷"),
        category("⚽", "⚽ 🏀 🏈 🎾 🏐 🎮 🎲 🎸 🎧 🚗 ✈️ 🚀 🏠 💡 📱 💻 📷 🎁 📚 ✏️"),
    )
}
