/*
 * Turns free-text fridge contents into a recipe card and keeps the ingredient list for each
 * account in private SharedPreferences. evaluateOrLoadRecipe tries extraction from the text first;
 * a hit builds a recipe and stores it. Otherwise it reloads the stored list for the resolved
 * account, and if that is absent it returns a fixed suggestion card. Each read or write runs
 * migrateLegacyIfNeeded first, so a list kept under the older profile key moves to the account key
 * before use. buildFridgeStatePayload separately merges new ingredients into the latest
 * fridge_inventory record held by AndroidWebLocalCollectionStore.
 */
package cn.fenroren.okichat.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Pattern

object AndroidFridgeChefStore {

    private const val PREFS_NAME = "okichat.lifeSkill.fridge.v1"
    /**
     * The key depends only on the account, so every profile of one account shares one list;
     * account "u1" gives "fridge_u1__account_".
     */
    private fun fridgeKey(effAccount: String) = "fridge_${effAccount}__account_"

    /** 将旧的按 profile 存储的食材迁移到账号维度的键下，并删除旧键。 */
    private fun migrateLegacyIfNeeded(context: Context, effAccount: String, profileId: String) {
        // Blank or "anon" accounts, and blank or "_account_" profiles, never migrate.
        if (effAccount.isBlank() || effAccount == "anon") return
        val pid = profileId.trim()
        if (pid.isEmpty() || pid == "_account_") return
        val p = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val legacyKey = "fridge_$pid"
        if (!p.contains(legacyKey)) return
        val targetKey = fridgeKey(effAccount)
        val e = p.edit()
        // An existing account value wins; the legacy value is copied only when the target is
        // absent and the legacy value is non-blank, yet the legacy key is removed either way.
        if (!p.contains(targetKey)) {
            val old = p.getString(legacyKey, null)?.takeIf { it.isNotBlank() }
            if (old != null) e.putString(targetKey, old)
        }
        e.remove(legacyKey).apply()
    }

    fun evaluateOrLoadRecipe(
        context: Context?,
        profileId: String,
        text: String,
        accountId: String? = null,
    ): AndroidFridgeChefCardState {
        // Text extraction takes priority over storage, and a hit overwrites the stored list.
        val extracted = extractIngredients(text.trim())
        if (extracted.isNotEmpty()) {
            val state = buildRecipeState(extracted)
            saveState(context, profileId, state, accountId)
            return state
        }
        if (context != null) {
            val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
            migrateLegacyIfNeeded(context, effAccount, profileId)
            // Read only after migration, so a legacy profile list is visible here on the first
            // call.
            val raw = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(fridgeKey(effAccount), null)
                ?.takeIf { it.isNotBlank() }
            if (raw != null) {
                // Any parse failure is swallowed, and the method falls through to the default
                // card.
                try {
                    val saved = JSONObject(raw)
                    val items = mutableListOf<String>()
                    val arr = saved.optJSONArray("ingredients") ?: JSONArray()
                    for (i in 0 until arr.length()) items.add(arr.getString(i))
                    // A stored but empty list also falls through to the default card.
                    if (items.isNotEmpty()) return buildRecipeState(items)
                } catch (_: Throwable) {
                    // ignore
                }
            }
        }
        // Reached when the text has no hit and there is no context or no usable stored list; this
        // card is not saved.
        val recipe = AndroidFridgeRecipe(
            dishName = "香煎黑椒鸡胸肉配时蔬能量碗",
            ingredients = emptyList(),
            category = "灵感推荐",
            cookingTimeMinutes = 15,
            caloriesKcal = 380,
            steps = listOf(
                "鸡胸肉对半片开，用少许海盐、黑胡椒与生抽抓匀腌制 5 分钟",
                "平底锅少油中小火将鸡胸肉两面煎至金黄熟透，切条装盘",
                "搭配焯水西兰花或应季时蔬，淋少许油醋汁即可享用",
            ),
        )
        return AndroidFridgeChefCardState(
            inputIngredients = emptyList(),
            recipe = recipe,
            alternativeDishes = listOf("鲜虾菌菇豆腐汤", "清炒蒜蓉时蔬配杂粮饭"),
        )
    }

    internal fun saveIngredients(context: Context?, profileId: String, ingredients: List<String>, accountId: String? = null) {
        if (context == null) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        // An empty list deletes the stored key instead of storing an empty array, so the next load
        // returns the default card.
        if (ingredients.isEmpty()) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(fridgeKey(effAccount)).apply()
            return
        }
        val state = buildRecipeState(ingredients)
        saveState(context, profileId, state, effAccount)
    }

    /**
     * 合并已有的 fridge_inventory 状态记录与新食材，生成新的状态载荷。
     */
    @Throws(JSONException::class)
    internal fun buildFridgeStatePayload(
        context: Context,
        profileId: String,
        ingredients: List<String>,
        dishName: String? = null,
        accountId: String? = null,
    ): JSONObject {
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        // Only the five records returned here are scanned; the first whose recordId or payload id
        // equals the state id becomes the previous state.
        val existing = AndroidWebLocalCollectionStore.queryRecords(
            context,
            "fridge_inventory",
            profileId,
            limit = 5,
            accountId = effAccount,
        )
        var prev: JSONObject? = null
        for (i in 0 until existing.length()) {
            val rec = existing.optJSONObject(i) ?: continue
            // A record without a "payload" object is read as the payload itself.
            val pl = rec.optJSONObject("payload") ?: rec
            if (rec.optString("recordId") == "fridge_inventory_state_v1" ||
                pl.optString("id") == "fridge_inventory_state_v1"
            ) {
                prev = pl
                break
            }
        }
        // An insertion-ordered set puts earlier selections first and new ones after, dropping
        // blanks and duplicates; previous ["土豆"] plus new [" 排骨 ", "土豆"] gives ["土豆", "排骨"].
        val selected = linkedSetOf<String>()
        prev?.optJSONArray("selectedIngredients")?.let { arr ->
            for (i in 0 until arr.length()) {
                arr.optString(i)?.trim()?.ifEmpty { null }?.let { selected.add(it) }
            }
        }
        ingredients.forEach { ing ->
            ing.trim().ifEmpty { null }?.let { selected.add(it) }
        }
        // Deleted ids are the union of the ids the store reports and those kept in the previous
        // state.
        val deletedIds = linkedSetOf<String>().apply {
            addAll(AndroidWebLocalCollectionStore.deletedRecordIds(context, "fridge_inventory", profileId, effAccount))
            prev?.optJSONArray("deletedIds")?.let { arr ->
                for (i in 0 until arr.length()) {
                    arr.optString(i)?.trim()?.ifEmpty { null }?.let { add(it) }
                }
            }
        }
        return JSONObject().apply {
            put("id", "fridge_inventory_state_v1")
            // A blank dish name leaves title and dishName out instead of overwriting them with
            // empty text.
            if (!dishName.isNullOrBlank()) {
                put("title", dishName)
                put("dishName", dishName)
            }
            // pantryChips and recipes are carried over unchanged from the previous state, or start
            // empty.
            put("pantryChips", prev?.optJSONArray("pantryChips") ?: JSONArray())
            put("selectedIngredients", JSONArray(selected.toList()))
            put("recipes", prev?.optJSONArray("recipes") ?: JSONArray())
            // The same merged list is written under both selectedIngredients and ingredients.
            put("ingredients", JSONArray(selected.toList()))
            put("deletedIds", JSONArray(deletedIds.toList()))
            put("updatedAt", AndroidWebLocalCollectionStore.isoNow())
        }
    }

    private fun saveState(context: Context?, profileId: String, state: AndroidFridgeChefCardState, accountId: String? = null) {
        if (context == null) return
        val effAccount = AndroidWebLocalCollectionStore.resolvedAccountId(context, accountId)
        migrateLegacyIfNeeded(context, effAccount, profileId)
        val payload = JSONObject()
        val ingredientsArr = JSONArray()
        // Only inputIngredients is stored; the recipe is rebuilt from that list on load.
        state.inputIngredients.forEach { ingredientsArr.put(it) }
        payload.put("ingredients", ingredientsArr)
        context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(fridgeKey(effAccount), payload.toString())
            .apply()
    }

    /** 从文本中抽取食材词。 */
    fun extractIngredients(text: String): List<String> {
        val ingredients = listOf(
            "包菜", "火腿肠", "火腿", "粉丝", "土豆", "排骨", "青椒", "番茄", "西红柿",
            "鸡蛋", "肥牛", "牛肉", "鸡胸肉", "鸡翅", "虾仁", "大虾", "豆腐", "蘑菇", "香菇",
            "金针菇", "西兰花", "茄子", "五花肉", "猪肉", "玉米", "胡萝卜", "黄瓜", "洋葱",
            "午餐肉", "年糕", "白菜", "娃娃菜", "菠菜", "芦笋", "牛排", "三文鱼", "腊肠",
            "香肠", "豆角", "四季豆", "山药", "莲藕", "花菜",
        )
        val hit = mutableListOf<String>()
        // Dictionary order decides results: "火腿肠" precedes "火腿", so text containing 火腿肠 keeps only
        // 火腿肠, because the overlap check skips any item that contains or is contained in an
        // earlier hit.
        for (item in ingredients) {
            if (!text.contains(item)) continue
            if (hit.any { it.contains(item) || item.contains(it) }) continue
            hit.add(item)
        }
        if (hit.isNotEmpty()) {
            // Up to five hits are kept, in dictionary order rather than text order.
            return hit.take(5)
        }
        // The fallback captures 2 to 24 characters between a lead-in such as 冰箱里有, 家里有, 用 or 拿 and
        // a request such as 能做 or 吃什么, matching lazily and never crossing punctuation.
        val p = Pattern.compile(
            "(?:冰箱里?(?:有|只剩|还有|现有)?|家里(?:有|只剩)|用|拿)([^。！？，,]{2,24}?)(?:能做|可以做|做什么|怎么做|做一道|做个|炒什么|吃什么)",
        )
        val m = p.matcher(text)
        if (m.find()) {
            val rawBag = m.group(1)?.trim().orEmpty()
            // "冰箱有两根芹菜和一块鸭肉能做什么" captures "两根芹菜和一块鸭肉", splits on 和, and strips the quantity words,
            // giving ["芹菜", "鸭肉"]; empty pieces from splitting fail the length filter.
            val parts = rawBag.split("、", "，", ",", "和", "跟", "还有", "以及", " ")
                .map { it.replace(Regex("^(?:半颗|一颗|两颗|两根|一根|一把|两个|一个|三个|一盒|一块|一点|些)"), "").trim() }
                .filter { it.length in 1..6 && it !in listOf("冰箱", "食材", "菜谱", "什么", "快手菜") }
            if (parts.isNotEmpty()) {
                return parts.distinct().take(5)
            }
        }
        return emptyList()
    }

    private fun buildRecipeState(ingredients: List<String>): AndroidFridgeChefCardState {
        // Joining the list lets each branch test below match a substring anywhere in the
        // ingredients.
        val input = ingredients.joinToString("")
        return when {
            // This branch lists fixed quantities as the recipe ingredients instead of the input
            // list.
            input.contains("包菜") && (input.contains("粉丝") || input.contains("火腿")) -> {
                val recipe = AndroidFridgeRecipe(
                    dishName = "干锅酱香包菜火腿炒粉丝",
                    ingredients = listOf("半颗包菜", "两根火腿肠", "一把粉丝"),
                    cookingTimeMinutes = 12,
                    caloriesKcal = 390,
                    steps = listOf(
                        "粉丝用温水泡软剪段，加半勺老抽拌匀防粘；包菜手撕成块，火腿肠斜刀切片",
                        "热锅凉油下火腿肠煎至表面微焦，下蒜末和包菜大火翻炒至断生变软",
                        "放入泡好的粉丝，淋入2勺生抽、1勺蚝油大火快速抖散翻炒均匀即可出锅",
                    ),
                )
                AndroidFridgeChefCardState(
                    inputIngredients = ingredients,
                    recipe = recipe,
                    alternativeDishes = listOf("包菜火腿粉丝煲", "蒜蓉粉丝蒸包菜"),
                )
            }
            // Reached only when the first branch did not match, so an input with 包菜 and 粉丝 never
            // gets the braised dish.
            input.contains("土豆") && input.contains("排骨") -> {
                // The flag is true when 青椒 is present and switches the dish name plus the extra
                // text in the first and last steps.
                val hasLeek = input.contains("青椒")
                val recipe = AndroidFridgeRecipe(
                    dishName = if (hasLeek) "家常浓香青椒土豆焖排骨" else "浓香酱烧土豆焖排骨",
                    ingredients = ingredients,
                    cookingTimeMinutes = 25,
                    caloriesKcal = 480,
                    steps = listOf(
                        "排骨冷水下锅加姜片料酒焯水捞出沥干；土豆滚刀切块煎至表面微黄${if (hasLeek) "，青椒切块备用" else ""}",
                        "热油爆香葱姜蒜，下排骨翻炒至微焦，加2勺生抽、1勺老抽、1勺蚝油炒出酱香，加热水没过食材中小火焖15分钟",
                        "倒入土豆块继续焖煮8分钟至软糯入味${if (hasLeek) "，出锅前放入青椒块大火收汁翻炒断生" else "，大火收浓汤汁"}即可装盘",
                    ),
                )
                AndroidFridgeChefCardState(
                    inputIngredients = ingredients,
                    recipe = recipe,
                    alternativeDishes = listOf("蒜香椒盐排骨拼土豆", "土豆排骨浓汤煲"),
                )
            }
            else -> {
                // ["鸡蛋", "番茄"] gives "家常鲜香小炒鸡蛋番茄", a third step of "合入番茄", and the alternative
                // "蒜蓉少油轻食烩鸡蛋".
                val dishBase = ingredients.take(3).joinToString("")
                val a = ingredients.firstOrNull() ?: "时蔬"
                // b is used only when the list has at most one item, so ["豆腐"] yields "合入鲜蔬" in
                // the third step.
                val b = ingredients.getOrNull(1) ?: "鲜蔬"
                val recipe = AndroidFridgeRecipe(
                    dishName = "家常鲜香小炒$dishBase",
                    ingredients = ingredients,
                    cookingTimeMinutes = 15,
                    caloriesKcal = 410,
                    steps = listOf(
                        "将${ingredients.joinToString("、")}洗净改刀切好备用，准备蒜末与少许葱花",
                        "热锅凉油爆香葱蒜，先下不易熟的${a}大火滑炒至表面微焦锁住汁水",
                        "合入${if (ingredients.size > 1) ingredients.drop(1).joinToString("、") else b}，加1勺生抽、半勺蚝油与少许盐大火翻炒均匀即可出锅",
                    ),
                )
                AndroidFridgeChefCardState(
                    inputIngredients = ingredients,
                    recipe = recipe,
                    alternativeDishes = listOf("砂锅浓汤${dishBase}煲", "蒜蓉少油轻食烩$a"),
                )
            }
        }
    }
}
