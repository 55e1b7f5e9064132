/*
 * Defines the fixed set of selectable roles, each with an appearance id, display name, gender and
 * voice id, and maps loosely written appearance or gender input onto one role id. The role list is
 * built first. The id set, the appearance lookup and the alias table are then derived from it
 * while the object initializes, so their declaration order must stay as it is. Resolution trims
 * and lowercases the appearance text and looks it up in the alias table. When that misses, it
 * falls back to a gender word, and otherwise it returns null.
 */
package cn.fenroren.okichat.android

object AndroidRoleCatalog : AndroidRestoreRoleResolver {
    val roles: List<AndroidRoleOption> = listOf(
        role("xiaoshu", "appearance_male_xiaoshu", "小树", "male", "zh_male_wennuanahu_uranus_bigtts"),
        role("xiaoning", "appearance_female_xiaoning", "小宁", "female", "zh_female_sajiaoxuemei_uranus_bigtts"),
        role("heinan", "appearance_male_heinan", "墨仔", "male", "zh_male_taocheng_uranus_bigtts"),
        role("lanmei", "appearance_female_lanmei", "小蓝", "female", "zh_female_mizai_uranus_bigtts"),
        role("xiaomeng", "appearance_female_xiaomeng", "橙子", "female", "zh_female_xiaohe_uranus_bigtts"),
        role("xiaosen", "appearance_male_xiaoshen", "阿深", "male", "zh_male_qingshuangnanda_uranus_bigtts"),
        role("chenge", "appearance_male_chenge", "曜哥", "male", "zh_male_yuanboxiaoshu_uranus_bigtts"),
        role("lingjie", "appearance_female_lingjie", "洛姐", "female", "zh_female_gaolengyujie_uranus_bigtts"),
        role("xiyi", "appearance_female_xiyi", "棉姨", "female", "zh_female_popo_uranus_bigtts"),
        role("zhangbo", "appearance_male_zhangbo", "远伯", "male", "zh_male_dayi_uranus_bigtts"),
        role("xiaolong", "appearance_male_xiaolong", "龙仔", "male", "zh_male_tiancaitongsheng_uranus_bigtts"),
        role("xiaoai", "appearance_female_xiaoai", "珠珠", "female", "zh_female_tianmeitaozi_uranus_bigtts"),
        role("aran", "appearance_male_aran", "阿燃", "male", "zh_male_shaonianzixin_uranus_bigtts"),
        role("baiyao", "appearance_male_baiyao", "白曜", "male", "zh_male_qingshuangnanda_uranus_bigtts"),
        role("heyue", "appearance_female_heyue", "禾悦", "female", "zh_female_shuangkuaisisi_uranus_bigtts"),
        role("hongsun", "appearance_male_hongsun", "红隼", "male", "zh_male_m191_uranus_bigtts"),
        role("hongtang", "appearance_female_hongtang", "红棠", "female", "zh_female_meilinvyou_uranus_bigtts"),
        role("lanqi", "appearance_male_lanqi", "澜奇", "male", "zh_male_yangguangqingnian_uranus_bigtts"),
        role("lanying", "appearance_female_lanying", "蓝映", "female", "zh_female_cancan_uranus_bigtts"),
        role("mianmian", "appearance_female_mianmian", "棉棉", "female", "zh_female_roumeinvyou_uranus_bigtts"),
        role("qingfeng", "appearance_male_qingfeng", "青锋", "male", "zh_male_aojiaobazong_uranus_bigtts"),
        role("qingji", "appearance_female_qingji", "青棘", "female", "zh_female_qingxinnvsheng_uranus_bigtts"),
        role("shenglan", "appearance_male_shenglan", "声澜", "male", "zh_male_shenyeboke_uranus_bigtts"),
        role("xiaohe", "appearance_male_xiaohe", "小禾", "male", "zh_male_ruyayichen_uranus_bigtts"),
        role("yami", "appearance_female_yami", "芽米", "female", "zh_female_linjianvhai_uranus_bigtts"),
        role("yike", "appearance_female_yike", "一可", "female", "zh_female_vv_uranus_bigtts"),
        role("zhixia", "appearance_female_zhixia", "知夏", "female", "zh_female_wenrouxiaoya_uranus_bigtts"),
        role("ziche", "appearance_male_ziche", "紫澈", "male", "zh_male_youyoujunzi_uranus_bigtts")
    )

    /**
     * Set of every role id for constant-time membership checks; it reads roles, so it must be
     * declared after that list.
     */
    val roleIds: Set<String> = roles.map { it.roleId }.toSet()

    /**
     * Maps each canonical appearance id, such as "appearance_male_heinan", back to its role id;
     * aliases starts from this map.
     */
    private val canonicalAppearanceToRole: Map<String, String> =
        roles.associate { it.appearanceId to it.roleId }

    /**
     * Lookup keys are matched only after trim and lowercase, so every key here must already be
     * lowercase or it can never match; Chinese keys are unaffected by lowercasing. A later put
     * with the same key overwrites an earlier one.
     */
    private val aliases: Map<String, String> = buildMap {
        putAll(canonicalAppearanceToRole)
        // Each role id maps to itself, so a role id such as "lanmei" passed in as the appearance
        // resolves directly.
        roleIds.forEach { put(it, it) }
        // Gender words given as the appearance map to the default male or female role, the same
        // results the gender fallback in resolve gives.
        put("male", "xiaoshu")
        put("男", "xiaoshu")
        put("男生", "xiaoshu")
        put("boy", "xiaoshu")
        put("man", "xiaoshu")

        put("female", "xiaoning")
        put("女", "xiaoning")
        put("女生", "xiaoning")
        put("girl", "xiaoning")
        put("woman", "xiaoning")

        // Alternate names for a role; some equal a display name ("墨仔"), but display names are not
        // added automatically, so each one that should resolve needs its own entry.
        put("xiaomo", "heinan")
        put("mozai", "heinan")
        put("black_male", "heinan")
        put("小墨", "heinan")
        put("墨仔", "heinan")
        put("小墨同学", "heinan")
        put("黑男", "heinan")

        put("小蓝", "lanmei")
        put("蓝梅", "lanmei")
        put("xiaolan", "lanmei")
        put("blueberry", "lanmei")
        put("小梦", "xiaomeng")
        put("小深", "xiaosen")
        put("小胜", "xiaosen")
        // The canonical appearance id for xiaosen is spelled "appearance_male_xiaoshen", and these
        // entries accept both the "xiaoshen" and "xiaosheng" spellings.
        put("xiaoshen", "xiaosen")
        put("xiaosheng", "xiaosen")

        put("陈哥", "chenge")
        put("玲姐", "lingjie")
        put("喜姨", "xiyi")
        put("张伯", "zhangbo")
        put("小龙", "xiaolong")
        put("小艾", "xiaoai")
        put("阿燃", "aran")
        put("白曜", "baiyao")
        put("禾悦", "heyue")
        put("红隼", "hongsun")
        put("红棠", "hongtang")
        put("澜奇", "lanqi")
        put("蓝映", "lanying")
        put("棉棉", "mianmian")
        put("青锋", "qingfeng")
        put("青棘", "qingji")
        put("声澜", "shenglan")
        put("小禾", "xiaohe")
        put("芽米", "yami")
        put("一可", "yike")
        put("知夏", "zhixia")
        put("紫澈", "ziche")
    }

    /**
     * Exact, case-sensitive linear search over roles that returns null for an unknown id; ids
     * returned by resolve always match.
     */
    fun option(roleId: String): AndroidRoleOption? = roles.firstOrNull { it.roleId == roleId }

    /**
     * Appearance takes priority over gender. For example, (" Male ", "female") trims and
     * lowercases to "male" and gives xiaoshu, (null, "女") gives xiaoning, and ("unknown", "other")
     * gives null.
     */
    override fun resolve(appearanceSelection: String?, genderOrType: String): String? {
        // A null selection becomes an empty string, which has no alias entry, so it falls straight
        // through to the gender check.
        val appearance = appearanceSelection.orEmpty().trim().lowercase()
        aliases[appearance]?.let { return it }
        // Runs only when the appearance misses; any other gender value, including an empty string,
        // yields null.
        return when (genderOrType.trim().lowercase()) {
            "male", "男", "boy", "man", "男生" -> "xiaoshu"
            "female", "女", "girl", "woman", "女生" -> "xiaoning"
            else -> null
        }
    }

    /**
     * Passes its arguments positionally, so their order here must match the AndroidRoleOption
     * constructor's parameter order.
     */
    private fun role(roleId: String, appearanceId: String, displayName: String, gender: String, voiceId: String): AndroidRoleOption =
        AndroidRoleOption(roleId, appearanceId, displayName, gender, voiceId)
}
