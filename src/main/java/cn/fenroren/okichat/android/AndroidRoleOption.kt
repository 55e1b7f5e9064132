/*
 * Describes one selectable role and derives a motion description text from its roleId.
 */
package cn.fenroren.okichat.android

/**
 * As a data class, equality and copy cover all five constructor fields but not motionDescription.
 */
data class AndroidRoleOption(
    val roleId: String,
    val appearanceId: String,
    val displayName: String,
    val gender: String,
    val voiceId: String,
) {
    /**
     * Computed on every read by matching roleId exactly against a fixed table. appearanceId and
     * the other fields play no part, so an id missing here gets the else-branch fallback text.
     * Several ids share identical wording, so changing one description may mean editing each
     * branch that repeats it, and a new role needs its own branch to avoid the fallback.
     */
    val motionDescription: String
        get() = when (roleId) {
            "xiaoning" -> "待机时动作柔软轻巧；说话时会有小幅身体摆动和点头；情绪高时会做开心、带猫系俏皮感的跳舞动作。"
            "xiaomeng" -> "正式 3D 动作待后续远程资产包补齐。"
            "qingji" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "mianmian" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "baiyao" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "chenge" -> "正式 3D 动作待后续远程资产包补齐。"
            "heinan" -> "待机时姿态更酷、更克制；说话时动作短促、有边界感；情绪高时会做更外放的开心跳舞动作，但仍带一点酷感。"
            "xiaosen" -> "正式 3D 动作待后续远程资产包补齐。"
            "xiaoshu" -> "待机时身体放松稳定；说话时会配合轻微点头和身体起伏；情绪高时会做开心的跳舞动作，动作感比平时更活跃。"
            "xiaohe" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "zhixia" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "shenglan" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "hongtang" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "lanying" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "aran" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "zhangbo" -> "正式 3D 动作待后续远程资产包补齐。"
            "lanmei" -> "待机时轻快利落；说话时会带一点表达感的身体节奏；情绪高时会做更明亮、外放的开心跳舞动作。"
            "xiyi" -> "正式 3D 动作待后续远程资产包补齐。"
            "yami" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "yike" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "heyue" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "lanqi" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "ziche" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "lingjie" -> "正式 3D 动作待后续远程资产包补齐。"
            "xiaolong" -> "正式 3D 动作待后续远程资产包补齐。"
            "xiaoai" -> "正式 3D 动作待后续远程资产包补齐。"
            "hongsun" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            "qingfeng" -> "会自然地待机、倾听、思考、说话、点头回应、挥手、庆祝、低电量。"
            else -> "跟随当前形象资源"
        }
}
