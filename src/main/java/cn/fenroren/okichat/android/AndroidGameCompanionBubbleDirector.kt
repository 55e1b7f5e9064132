/*
 * Chooses the short Chinese companion lines shown in a bubble during mini-games. Tap reactions
 * come from tapCandidates, which picks a three-line set by game id and then by phase, winner or
 * move count. pickTapMessage cycles through that set with a tap counter. progressMessage maps a
 * game event to one line, or returns null when there is no line for that game and event, so
 * callers can skip the bubble. Nothing is stored, so every result depends only on the arguments.
 */
package cn.fenroren.okichat.android

object AndroidGameCompanionBubbleDirector {
    /**
     * Every branch returns exactly three lines, so the list is never empty. An unknown gameId gets
     * the same generic set as the emoji-guess fallback.
     */
    fun tapCandidates(
        gameId: String,
        phase: String? = null,
        winner: String? = null,
        moveCount: Int = 0,
    ): List<String> = when (gameId) {
        "emoji-guess" -> when {
            // The result phases are checked before userGuessing. Any other phase, including null,
            // falls to the generic set.
            phase == "gameResult" || phase == "roundResult" -> listOf(
                "刚才那一下有默契，再来？",
                "结果出来啦，我可都记着呢。",
                "我们这配合，越来越像搭档了～",
            )
            phase == "userGuessing" -> listOf(
                "碰我也不会偷偷给答案哦～",
                "我已经选好了，现在看你的直觉。",
                "别被表情带跑偏，我们对一下默契。",
            )
            else -> listOf(
                "我在看呢，别紧张～",
                "这一步我可记住了。",
                "碰到我啦，我们继续～",
            )
        }
        "gomoku" -> when {
            // The winner is tested before moveCount, so a finished game with 15 moves still gets
            // winner lines. A null or unrecognised winner falls through to the move-count check.
            winner == "user" -> listOf(
                "赢了还碰我，是来收夸奖的吗？",
                "这条五连很漂亮，我认。",
                "好好好，这局你确实更厉害～",
            )
            winner == "oki" -> listOf(
                "别戳我啦，下一盘给你机会翻回来。",
                "这局我先拿下，下一局继续较量。",
                "不服的话，我们马上再来一盘～",
            )
            // The threshold is inclusive: 12 moves gives these lines, and 11 gives the default
            // set.
            moveCount >= 12 -> listOf(
                "你碰我一下，是想让我夸这步棋吗？",
                "棋盘开始挤了，每一步都要小心。",
                "后半盘了，我可不会放松哦～",
            )
            else -> listOf(
                "我盯着棋盘呢，轮到你出招。",
                "碰我也不会让我故意放水哦～",
                "这一步我可记住了，继续。",
            )
        }
        "draw-and-guess", "you-draw-i-guess" -> when {
            phase == "userDrawing" -> listOf(
                "我看着呢，放心画，我先不偷猜～",
                "碰我一下，是想问这幅画有没有感觉吗？",
                "继续画，我已经开始认真找线索了。",
            )
            phase == "okiDrawing" -> listOf(
                "催我啦？这就认真画给你看。",
                "别急，我的画风马上就有线索了～",
                "你碰我一下，我这笔可要画稳了。",
            )
            phase == "userGuessing" -> listOf(
                "碰我也不能套出答案哦～",
                "大胆猜，我保证不在旁边偷笑。",
                "再看一眼线条，你可能已经很接近了。",
            )
            else -> listOf(
                "我在看呢，我们一起把这回合玩好～",
                "这回合我可认真着呢。",
                "碰到我啦，继续玩吧～",
            )
        }
        else -> listOf(
            "我在看呢，别紧张～",
            "这一步我可记住了。",
            "碰到我啦，我们继续～",
        )
    }

    /**
     * Repeated taps with an increasing tapSequence rotate through the candidates, starting at the
     * first for tapSequence 1.
     */
    fun pickTapMessage(
        gameId: String,
        phase: String? = null,
        winner: String? = null,
        moveCount: Int = 0,
        tapSequence: Int = 1,
    ): String {
        val candidates = tapCandidates(gameId, phase, winner, moveCount)
        // The sequence is 1-based and clamped. With three candidates, 0 or -2 gives index 0 and 5
        // gives (5-1)%3 = 1. The modulo cannot divide by zero because candidate lists are never
        // empty.
        val safeIndex = (tapSequence - 1).coerceAtLeast(0) % candidates.size
        return candidates[safeIndex]
    }

    fun progressMessage(
        gameId: String,
        eventKind: String,
        roundIndex: Int = 0,
        activeActor: String? = null,
        userScore: Int = 0,
        okiScore: Int = 0,
        streak: Int = 0,
        moveCount: Int = 0,
    ): String? = when (gameId) {
        "draw-and-guess", "you-draw-i-guess" -> when (eventKind) {
            "roundStarted" -> if (activeActor == "user") "这回合你画，我认真找线索。" else "轮到我画了，看看你多久能猜到～"
            "drawingSubmitted" -> "收到作品，我要认真找线索了。"
            "drawingSubmitRequested" -> "要不要再补一笔？决定好了就交给我看。"
            "okiGuessing" -> "收到作品，我要认真找线索了。"
            "drawingContinued" -> "好，再画几笔，我继续认真看。"
            "okiDrawingFinished" -> "画好了，轮到你猜。别被我的画风骗到～"
            "roundGuessedCorrectly" -> "猜中了！这一回合配合得漂亮。"
            "roundGuessedIncorrectly" -> "差一点，下一回合把默契追回来。"
            "gameCompleted" -> when {
                // Equal scores fall to the draw line. For emoji-guess, gameCompleted reports only
                // userScore.
                userScore > okiScore -> "这局你更会猜，赢得漂亮～"
                userScore < okiScore -> "这局我先领先，下局等你追上来。"
                else -> "打平啦，我们这默契刚刚好。"
            }
            "gameRestarted" -> "新一局开始，这次看看谁更懂谁。"
            else -> null
        }
        "gomoku" -> when (eventKind) {
            "gameStarted", "gameRestarted" -> "棋盘摆好了，你先出招，我认真应战。"
            "okiResponded" -> when {
                // The ranges leave gaps: 0, 1, 5, 11 and 19 moves all return null. This means only
                // some oki responses produce a bubble.
                moveCount in 2..4 -> "开局落定，先看看谁能占住主动。"
                moveCount in 6..10 -> "棋路开始交叉了，我在盯你的下一手。"
                moveCount in 12..18 -> "中盘有点挤了，这一步可得想清楚。"
                moveCount >= 20 -> "后半盘了，我可不会在这里放松。"
                else -> null
            }
            "okiWon" -> "这局我先拿下，下一盘等你翻回来。"
            "userWon" -> "这条五连很漂亮，我是真的没守住。"
            "draw" -> "棋盘都下满了，这盘谁也没让谁。"
            "undoApplied" -> "这步不算，我们重新看这个局面。"
            else -> null
        }
        "emoji-guess" -> when (eventKind) {
            "roundStarted" -> "我已经锁定答案，现在看你的直觉。"
            "assistRevealed" -> "好，我只帮到这里，最后一猜交给你。"
            "teamSolved" -> "解开了！这回合我们互相补上了。"
            "teamMissed" -> "这题把我们都绕进去了，下一题翻回来。"
            "perfectSync" -> if (streak >= 2) "又同步了！我们已经连续默契 $streak 回合。" else "完全同步！我们刚才想到一起去了。"
            "gameCompleted" -> "五回合收官，我们一起拿了 $userScore 分。"
            "gameRestarted" -> "新一局开始，来看看默契会不会更准。"
            else -> null
        }
        else -> null
    }
}
