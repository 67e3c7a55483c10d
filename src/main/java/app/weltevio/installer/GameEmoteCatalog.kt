/*
 * Holds a fixed, in-memory catalog of emotes grouped by character, and turns emote ids into
 * display names and image addresses. GROUPS is the single source of data. ALL_EMOTES flattens it,
 * BY_ID indexes that flat list by id, and FEATURED picks entries from the index in FEATURED_IDS
 * order; all of these are computed once, when the object is first touched. findById, displayName
 * and imageUrl read only BY_ID, so nothing changes after initialization and callers need no
 * particular call order. The property declarations must keep their order, because each derived
 * value reads the one declared above it while initializing.
 */
package app.weltevio.installer

import java.net.URLEncoder

/**
 * App 端表情目录：名称、所属角色、动图标记与图片地址。
 */
object GameEmoteCatalog {

    /**
     * Prefix for every non-empty result of imageUrl, which appends the encoded id and the .webp
     * extension directly with no separator. The value must keep its trailing slash, or the id
     * would be glued onto the last path segment. As a const val it is inlined at compile time into
     * the code that reads it, so modules compiled separately keep the old value until they are
     * rebuilt. Empty ids never reach this prefix, because imageUrl returns an empty string before
     * using it.
     */
    const val BASE_URL =
        "https://emote-catalog.example/hub/catalog/"

    /**
     * Ordered ids that FEATURED resolves against BY_ID; the order here is the order FEATURED
     * returns. Each of the twelve ids shown matches an entry in GROUPS whose animated flag is set,
     * so all twelve resolve, and imageUrl gives each one the animated query suffix. An id added
     * here with no matching entry in GROUPS is dropped without error by the mapNotNull in
     * FEATURED, and an id listed twice would appear twice. Matching is exact and case-sensitive,
     * with no trimming, unlike findById.
     */
    val FEATURED_IDS = listOf(
        "UT_Item_Emoji_101_09",
        "UT_Item_Emoji_102_13",
        "UT_Item_Emoji_103_13",
        "UT_Item_Emoji_104_09",
        "UT_Item_Emoji_105_09",
        "UT_Item_Emoji_106_09",
        "UT_Item_Emoji_107_11",
        "UT_Item_Emoji_108_10",
        "UT_Item_Emoji_109_09",
        "UT_Item_Emoji_110_09",
        "UT_Item_Emoji_112_13",
        "UT_Item_Emoji_113_13",
    )

    /**
     * Every emote the object knows comes from this list; ALL_EMOTES, BY_ID and FEATURED are all
     * derived from it during initialization. Each EmoteGroup takes a code, a character name and
     * its emotes. Each EmoteItem takes an id, a display name, the owning group's code and name
     * again, then the animated flag. Nothing checks the repeated code and name against the
     * enclosing group, so a new entry must copy them by hand. Ids follow UT_Item_Emoji_<group
     * code>_<two-digit number>, and imageUrl reads the fifth argument, not any marker in the name.
     */
    val GROUPS: List<EmoteGroup> = listOf(
        EmoteGroup("101", "帕露南", listOf(
            EmoteItem("UT_Item_Emoji_101_01", "商业之主表情1", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_02", "商业之主表情2", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_03", "商业之主表情3", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_04", "商业之主表情4", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_05", "商业之主表情5", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_06", "商业之主表情6", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_07", "商业之主表情7", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_08", "商业之主表情8", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_09", "商业之主表情9（动态）", "101", "帕露南", true),
            EmoteItem("UT_Item_Emoji_101_10", "商业之主表情10（动态）", "101", "帕露南", true),
            EmoteItem("UT_Item_Emoji_101_11", "商业之主表情11（动态）", "101", "帕露南", true),
            EmoteItem("UT_Item_Emoji_101_12", "商业之主表情12", "101", "帕露南", false),
            EmoteItem("UT_Item_Emoji_101_13", "商业之主表情13", "101", "帕露南", false),
        )),
        EmoteGroup("102", "芬妮", listOf(
            EmoteItem("UT_Item_Emoji_102_01", "古怪神探表情1", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_02", "古怪神探表情2", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_03", "古怪神探表情3", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_04", "古怪神探表情4", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_05", "古怪神探表情5", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_06", "古怪神探表情6", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_07", "古怪神探表情7", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_08", "古怪神探表情8", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_09", "古怪神探表情9", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_10", "古怪神探表情10（动态）", "102", "芬妮", true),
            EmoteItem("UT_Item_Emoji_102_11", "古怪神探表情11", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_12", "古怪神探表情12（动态）", "102", "芬妮", true),
            EmoteItem("UT_Item_Emoji_102_13", "古怪神探表情13（动态）", "102", "芬妮", true),
            EmoteItem("UT_Item_Emoji_102_14", "古怪神探表情14（动态）", "102", "芬妮", true),
            EmoteItem("UT_Item_Emoji_102_15", "古怪神探表情15（动态）", "102", "芬妮", true),
            EmoteItem("UT_Item_Emoji_102_16", "古怪神探表情16", "102", "芬妮", false),
            EmoteItem("UT_Item_Emoji_102_17", "古怪神探表情17", "102", "芬妮", false),
        )),
        EmoteGroup("103", "阿兰娜", listOf(
            EmoteItem("UT_Item_Emoji_103_01", "社恐修女表情1", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_02", "社恐修女表情2", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_03", "社恐修女表情3", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_04", "社恐修女表情4", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_05", "社恐修女表情5", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_06", "社恐修女表情6", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_07", "社恐修女表情7", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_08", "社恐修女表情8", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_09", "社恐修女表情9", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_10", "社恐修女表情10（动态）", "103", "阿兰娜", true),
            EmoteItem("UT_Item_Emoji_103_11", "社恐修女表情11", "103", "阿兰娜", false),
            EmoteItem("UT_Item_Emoji_103_12", "社恐修女表情12（动态）", "103", "阿兰娜", true),
            EmoteItem("UT_Item_Emoji_103_13", "社恐修女表情13（动态）", "103", "阿兰娜", true),
        )),
        EmoteGroup("104", "小町", listOf(
            EmoteItem("UT_Item_Emoji_104_01", "暗影忍者表情1", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_02", "暗影忍者表情2", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_03", "暗影忍者表情3", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_04", "暗影忍者表情4", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_05", "暗影忍者表情5", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_06", "暗影忍者表情6", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_07", "暗影忍者表情7", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_08", "暗影忍者表情8", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_09", "暗影忍者表情9（动态）", "104", "小町", true),
            EmoteItem("UT_Item_Emoji_104_10", "暗影忍者表情10", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_11", "暗影忍者表情11（动态）", "104", "小町", true),
            EmoteItem("UT_Item_Emoji_104_12", "暗影忍者表情12", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_13", "暗影忍者表情13（动态）", "104", "小町", true),
            EmoteItem("UT_Item_Emoji_104_14", "暗影忍者表情14", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_15", "暗影忍者表情15", "104", "小町", false),
            EmoteItem("UT_Item_Emoji_104_16", "暗影忍者表情16", "104", "小町", false),
        )),
        EmoteGroup("105", "派德曼", listOf(
            EmoteItem("UT_Item_Emoji_105_01", "社员叔叔表情1", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_02", "社员叔叔表情2", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_03", "社员叔叔表情3", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_04", "社员叔叔表情4", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_05", "社员叔叔表情5", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_06", "社员叔叔表情6", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_07", "社员叔叔表情7", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_08", "社员叔叔表情8", "105", "派德曼", false),
            EmoteItem("UT_Item_Emoji_105_09", "社员叔叔表情9（动态）", "105", "派德曼", true),
        )),
        EmoteGroup("106", "帕帕拉", listOf(
            EmoteItem("UT_Item_Emoji_106_01", "猩红辣妹表情1", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_02", "猩红辣妹表情2", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_03", "猩红辣妹表情3", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_04", "猩红辣妹表情4", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_05", "猩红辣妹表情5", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_06", "猩红辣妹表情6", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_07", "猩红辣妹表情7", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_08", "猩红辣妹表情8", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_09", "猩红辣妹表情9（动态）", "106", "帕帕拉", true),
            EmoteItem("UT_Item_Emoji_106_10", "猩红辣妹表情10", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_11", "猩红辣妹表情11（动态）", "106", "帕帕拉", true),
            EmoteItem("UT_Item_Emoji_106_12", "猩红辣妹表情12", "106", "帕帕拉", false),
            EmoteItem("UT_Item_Emoji_106_13", "猩红辣妹表情13（动态）", "106", "帕帕拉", true),
        )),
        EmoteGroup("107", "恋", listOf(
            EmoteItem("UT_Item_Emoji_107_01", "游戏大师表情1", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_02", "游戏大师表情2", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_03", "游戏大师表情3", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_04", "游戏大师表情4", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_05", "游戏大师表情5", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_06", "游戏大师表情6", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_07", "游戏大师表情7", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_08", "游戏大师表情8", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_09", "游戏大师表情9（动态）", "107", "恋", true),
            EmoteItem("UT_Item_Emoji_107_10", "游戏大师表情10（动态）", "107", "恋", true),
            EmoteItem("UT_Item_Emoji_107_11", "游戏大师表情11（动态）", "107", "恋", true),
            EmoteItem("UT_Item_Emoji_107_12", "游戏大师表情12", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_13", "游戏大师表情13（动态）", "107", "恋", true),
            EmoteItem("UT_Item_Emoji_107_14", "游戏大师表情14", "107", "恋", false),
            EmoteItem("UT_Item_Emoji_107_15", "游戏大师表情15（动态）", "107", "恋", true),
        )),
        EmoteGroup("108", "米米", listOf(
            EmoteItem("UT_Item_Emoji_108_01", "看板娘表情1", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_02", "看板娘表情2", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_03", "看板娘表情3", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_04", "看板娘表情4", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_05", "看板娘表情5", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_06", "看板娘表情6", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_07", "看板娘表情7", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_08", "看板娘表情8", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_09", "看板娘表情9", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_10", "看板娘表情10（动态）", "108", "米米", true),
            EmoteItem("UT_Item_Emoji_108_11", "看板娘表情11（动态）", "108", "米米", true),
            EmoteItem("UT_Item_Emoji_108_12", "看板娘表情12（动态）", "108", "米米", true),
            EmoteItem("UT_Item_Emoji_108_13", "看板娘表情13", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_14", "看板娘表情14", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_15", "看板娘表情15", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_16", "看板娘表情16（动态）", "108", "米米", true),
            EmoteItem("UT_Item_Emoji_108_17", "看板娘表情17", "108", "米米", false),
            EmoteItem("UT_Item_Emoji_108_18", "看板娘表情18（动态）", "108", "米米", true),
        )),
        EmoteGroup("109", "Z3000", listOf(
            EmoteItem("UT_Item_Emoji_109_01", "垃圾箱表情1", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_02", "垃圾箱表情2", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_03", "垃圾箱表情3", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_04", "垃圾箱表情4", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_05", "垃圾箱表情5", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_06", "垃圾箱表情6", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_07", "垃圾箱表情7", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_08", "垃圾箱表情8", "109", "Z3000", false),
            EmoteItem("UT_Item_Emoji_109_09", "垃圾箱表情9（动态）", "109", "Z3000", true),
        )),
        EmoteGroup("110", "潘大猛", listOf(
            EmoteItem("UT_Item_Emoji_110_01", "肉弹战车表情1", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_02", "肉弹战车表情2", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_03", "肉弹战车表情3", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_04", "肉弹战车表情4", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_05", "肉弹战车表情5", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_06", "肉弹战车表情6", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_07", "肉弹战车表情7", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_08", "肉弹战车表情8", "110", "潘大猛", false),
            EmoteItem("UT_Item_Emoji_110_09", "肉弹战车表情9（动态）", "110", "潘大猛", true),
        )),
        EmoteGroup("111", "墨影", listOf(
            EmoteItem("UT_Item_Emoji_111_01", "小猎手表情1", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_02", "小猎手表情2", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_03", "小猎手表情3", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_04", "小猎手表情4", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_05", "小猎手表情5", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_06", "小猎手表情6", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_07", "小猎手表情7", "111", "墨影", false),
            EmoteItem("UT_Item_Emoji_111_08", "小猎手表情8", "111", "墨影", false),
        )),
        EmoteGroup("112", "璐璐", listOf(
            EmoteItem("UT_Item_Emoji_112_01", "史莱姆表情1", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_02", "史莱姆表情2", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_03", "史莱姆表情3", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_04", "史莱姆表情4", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_05", "史莱姆表情5", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_06", "史莱姆表情6", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_07", "史莱姆表情7", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_08", "史莱姆表情8", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_09", "史莱姆表情9", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_10", "史莱姆表情10（动态）", "112", "璐璐", true),
            EmoteItem("UT_Item_Emoji_112_11", "史莱姆表情11", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_12", "史莱姆表情12（动态）", "112", "璐璐", true),
            EmoteItem("UT_Item_Emoji_112_13", "史莱姆表情13（动态）", "112", "璐璐", true),
            EmoteItem("UT_Item_Emoji_112_14", "史莱姆表情14（动态）", "112", "璐璐", true),
            EmoteItem("UT_Item_Emoji_112_15", "史莱姆表情15（动态）", "112", "璐璐", true),
            EmoteItem("UT_Item_Emoji_112_16", "史莱姆表情16", "112", "璐璐", false),
            EmoteItem("UT_Item_Emoji_112_17", "史莱姆表情17", "112", "璐璐", false),
        )),
        EmoteGroup("113", "姬梦枫", listOf(
            EmoteItem("UT_Item_Emoji_113_01", "旗袍娘表情1", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_02", "旗袍娘表情2", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_03", "旗袍娘表情3", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_04", "旗袍娘表情4", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_05", "旗袍娘表情5", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_06", "旗袍娘表情6", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_07", "旗袍娘表情7", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_08", "旗袍娘表情8", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_09", "旗袍娘表情9（动态）", "113", "姬梦枫", true),
            EmoteItem("UT_Item_Emoji_113_10", "旗袍娘表情10（动态）", "113", "姬梦枫", true),
            EmoteItem("UT_Item_Emoji_113_11", "旗袍娘表情11", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_12", "旗袍娘表情12", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_13", "旗袍娘表情13（动态）", "113", "姬梦枫", true),
            EmoteItem("UT_Item_Emoji_113_14", "旗袍娘表情14", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_15", "旗袍娘表情15", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_16", "旗袍娘表情16", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_17", "旗袍娘表情17（动态）", "113", "姬梦枫", true),
            EmoteItem("UT_Item_Emoji_113_18", "旗袍娘表情18", "113", "姬梦枫", false),
            EmoteItem("UT_Item_Emoji_113_19", "旗袍娘表情19（动态）", "113", "姬梦枫", true),
        )),
        EmoteGroup("114", "蓝海晴", listOf(
            EmoteItem("UT_Item_Emoji_114_01", "命运少女表情1", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_02", "命运少女表情2", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_03", "命运少女表情3", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_04", "命运少女表情4", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_05", "命运少女表情5", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_06", "命运少女表情6", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_07", "命运少女表情7", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_08", "命运少女表情8", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_09", "命运少女表情9（动态）", "114", "蓝海晴", true),
            EmoteItem("UT_Item_Emoji_114_10", "命运少女表情10（动态）", "114", "蓝海晴", true),
            EmoteItem("UT_Item_Emoji_114_11", "命运少女表情11（动态）", "114", "蓝海晴", true),
            EmoteItem("UT_Item_Emoji_114_12", "命运少女表情12", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_13", "命运少女表情13（动态）", "114", "蓝海晴", true),
            EmoteItem("UT_Item_Emoji_114_14", "命运少女表情14", "114", "蓝海晴", false),
            EmoteItem("UT_Item_Emoji_114_15", "命运少女表情15（动态）", "114", "蓝海晴", true),
        )),
        EmoteGroup("115", "美咲", listOf(
            EmoteItem("UT_Item_Emoji_115_01", "太刀使表情1", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_02", "太刀使表情2", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_03", "太刀使表情3", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_04", "太刀使表情4", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_05", "太刀使表情5", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_06", "太刀使表情6", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_07", "太刀使表情7", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_08", "太刀使表情8", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_09", "太刀使表情9（动态）", "115", "美咲", true),
            EmoteItem("UT_Item_Emoji_115_10", "太刀使表情10", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_11", "太刀使表情11（动态）", "115", "美咲", true),
            EmoteItem("UT_Item_Emoji_115_12", "太刀使表情12", "115", "美咲", false),
            EmoteItem("UT_Item_Emoji_115_13", "太刀使表情13（动态）", "115", "美咲", true),
        )),
        EmoteGroup("116", "娜蒂斯", listOf(
            EmoteItem("UT_Item_Emoji_116_01", "绿洲女王表情1", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_02", "绿洲女王表情2", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_03", "绿洲女王表情3", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_04", "绿洲女王表情4", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_05", "绿洲女王表情5", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_06", "绿洲女王表情6", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_07", "绿洲女王表情7", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_08", "绿洲女王表情8", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_09", "绿洲女王表情9", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_10", "绿洲女王表情10（动态）", "116", "娜蒂斯", true),
            EmoteItem("UT_Item_Emoji_116_11", "绿洲女王表情11", "116", "娜蒂斯", false),
            EmoteItem("UT_Item_Emoji_116_12", "绿洲女王表情12（动态）", "116", "娜蒂斯", true),
            EmoteItem("UT_Item_Emoji_116_13", "绿洲女王表情13（动态）", "116", "娜蒂斯", true),
        )),
        EmoteGroup("117", "茉莉", listOf(
            EmoteItem("UT_Item_Emoji_117_01", "家政机器人表情1", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_02", "家政机器人表情2", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_03", "家政机器人表情3", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_04", "家政机器人表情4", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_05", "家政机器人表情5", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_06", "家政机器人表情6", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_07", "家政机器人表情7", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_08", "家政机器人表情8", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_09", "家政机器人表情9", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_10", "家政机器人表情10（动态）", "117", "茉莉", true),
            EmoteItem("UT_Item_Emoji_117_11", "家政机器人表情11", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_12", "家政机器人表情12（动态）", "117", "茉莉", true),
            EmoteItem("UT_Item_Emoji_117_13", "家政机器人表情13（动态）", "117", "茉莉", true),
            EmoteItem("UT_Item_Emoji_117_14", "家政机器人表情14（动态）", "117", "茉莉", true),
            EmoteItem("UT_Item_Emoji_117_15", "家政机器人表情15（动态）", "117", "茉莉", true),
            EmoteItem("UT_Item_Emoji_117_16", "家政机器人表情16", "117", "茉莉", false),
            EmoteItem("UT_Item_Emoji_117_17", "家政机器人表情17", "117", "茉莉", false),
        )),
        EmoteGroup("118", "阿尔", listOf(
            EmoteItem("UT_Item_Emoji_118_01", "暗区少主表情1", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_02", "暗区少主表情2", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_03", "暗区少主表情3", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_04", "暗区少主表情4", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_05", "暗区少主表情5", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_06", "暗区少主表情6", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_07", "暗区少主表情7", "118", "阿尔", false),
            EmoteItem("UT_Item_Emoji_118_08", "暗区少主表情8", "118", "阿尔", false),
        )),
        EmoteGroup("119", "星魅琉华", listOf(
            EmoteItem("UT_Item_Emoji_119_01", "午夜闪光表情1", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_02", "午夜闪光表情2", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_03", "午夜闪光表情3", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_04", "午夜闪光表情4", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_05", "午夜闪光表情5", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_06", "午夜闪光表情6", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_07", "午夜闪光表情7", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_08", "午夜闪光表情8", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_09", "午夜闪光表情9（动态）", "119", "星魅琉华", true),
            EmoteItem("UT_Item_Emoji_119_10", "午夜闪光表情10", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_11", "午夜闪光表情11（动态）", "119", "星魅琉华", true),
            EmoteItem("UT_Item_Emoji_119_12", "午夜闪光表情12", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_13", "午夜闪光表情13（动态）", "119", "星魅琉华", true),
            EmoteItem("UT_Item_Emoji_119_14", "午夜闪光表情14（动态）", "119", "星魅琉华", true),
            EmoteItem("UT_Item_Emoji_119_15", "午夜闪光表情15（动态）", "119", "星魅琉华", true),
            EmoteItem("UT_Item_Emoji_119_16", "午夜闪光表情16", "119", "星魅琉华", false),
            EmoteItem("UT_Item_Emoji_119_17", "午夜闪光表情17", "119", "星魅琉华", false),
        )),
        EmoteGroup("120", "南希露", listOf(
            EmoteItem("UT_Item_Emoji_120_01", "网络魅影表情1", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_02", "网络魅影表情2", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_03", "网络魅影表情3", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_04", "网络魅影表情4", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_05", "网络魅影表情5", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_06", "网络魅影表情6", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_07", "网络魅影表情7", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_08", "网络魅影表情8", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_09", "网络魅影表情9（动态）", "120", "南希露", true),
            EmoteItem("UT_Item_Emoji_120_10", "网络魅影表情10", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_11", "网络魅影表情11（动态）", "120", "南希露", true),
            EmoteItem("UT_Item_Emoji_120_12", "网络魅影表情12", "120", "南希露", false),
            EmoteItem("UT_Item_Emoji_120_13", "网络魅影表情13（动态）", "120", "南希露", true),
        )),
        EmoteGroup("121", "凛", listOf(
            EmoteItem("UT_Item_Emoji_121_01", "新人调查员表情1", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_02", "新人调查员表情2", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_03", "新人调查员表情3", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_04", "新人调查员表情4", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_05", "新人调查员表情5", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_06", "新人调查员表情6", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_07", "新人调查员表情7", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_08", "新人调查员表情8", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_09", "新人调查员表情9", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_10", "新人调查员表情10（动态）", "121", "凛", true),
            EmoteItem("UT_Item_Emoji_121_11", "新人调查员表情11", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_12", "新人调查员表情12（动态）", "121", "凛", true),
            EmoteItem("UT_Item_Emoji_121_13", "新人调查员表情13", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_14", "新人调查员表情14", "121", "凛", false),
            EmoteItem("UT_Item_Emoji_121_15", "新人调查员表情15", "121", "凛", false),
        )),
        EmoteGroup("122", "梅加斯", listOf(
            EmoteItem("UT_Item_Emoji_122_01", "机械超人表情1", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_02", "机械超人表情2", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_03", "机械超人表情3", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_04", "机械超人表情4", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_05", "机械超人表情5", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_06", "机械超人表情6", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_07", "机械超人表情7", "122", "梅加斯", false),
            EmoteItem("UT_Item_Emoji_122_08", "机械超人表情8", "122", "梅加斯", false),
        )),
        EmoteGroup("123", "姬梦朝", listOf(
            EmoteItem("UT_Item_Emoji_123_01", "风水师表情1", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_02", "风水师表情2", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_03", "风水师表情3", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_04", "风水师表情4", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_05", "风水师表情5", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_06", "风水师表情6", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_07", "风水师表情7", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_08", "风水师表情8", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_09", "风水师表情9", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_10", "风水师表情10（动态）", "123", "姬梦朝", true),
            EmoteItem("UT_Item_Emoji_123_11", "风水师表情11", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_12", "风水师表情12（动态）", "123", "姬梦朝", true),
            EmoteItem("UT_Item_Emoji_123_13", "风水师表情13", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_14", "风水师表情14", "123", "姬梦朝", false),
            EmoteItem("UT_Item_Emoji_123_15", "风水师表情15", "123", "姬梦朝", false),
        )),
        EmoteGroup("124", "照", listOf(
            EmoteItem("UT_Item_Emoji_124_01", "三神御主表情1", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_02", "三神御主表情2", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_03", "三神御主表情3", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_04", "三神御主表情4", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_05", "三神御主表情5", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_06", "三神御主表情6", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_07", "三神御主表情7", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_08", "三神御主表情8", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_09", "三神御主表情9", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_10", "三神御主表情10", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_11", "三神御主表情11", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_12", "三神御主表情12", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_13", "三神御主表情13（动态）", "124", "照", true),
            EmoteItem("UT_Item_Emoji_124_14", "三神御主表情14", "124", "照", false),
            EmoteItem("UT_Item_Emoji_124_15", "三神御主表情15（动态）", "124", "照", true),
        )),
        EmoteGroup("125", "摩西", listOf(
            EmoteItem("UT_Item_Emoji_125_01", "枪匠表情1", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_02", "枪匠表情2", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_03", "枪匠表情3", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_04", "枪匠表情4", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_05", "枪匠表情5", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_06", "枪匠表情6", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_07", "枪匠表情7", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_08", "枪匠表情8", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_09", "枪匠表情9", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_10", "枪匠表情10（动态）", "125", "摩西", true),
            EmoteItem("UT_Item_Emoji_125_11", "枪匠表情11", "125", "摩西", false),
            EmoteItem("UT_Item_Emoji_125_12", "枪匠表情12（动态）", "125", "摩西", true),
        )),
        EmoteGroup("126", "真梦梓", listOf(
            EmoteItem("UT_Item_Emoji_126_01", "沼之蛟龙表情1", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_02", "沼之蛟龙表情2", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_03", "沼之蛟龙表情3", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_04", "沼之蛟龙表情4", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_05", "沼之蛟龙表情5", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_06", "沼之蛟龙表情6", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_07", "沼之蛟龙表情7", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_08", "沼之蛟龙表情8", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_09", "沼之蛟龙表情9", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_10", "沼之蛟龙表情10（动态）", "126", "真梦梓", true),
            EmoteItem("UT_Item_Emoji_126_11", "沼之蛟龙表情11", "126", "真梦梓", false),
            EmoteItem("UT_Item_Emoji_126_12", "沼之蛟龙表情12（动态）", "126", "真梦梓", true),
        )),
        EmoteGroup("127", "邦妮", listOf(
            EmoteItem("UT_Item_Emoji_127_01", "毒苹果表情1", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_02", "毒苹果表情2", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_03", "毒苹果表情3", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_04", "毒苹果表情4", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_05", "毒苹果表情5", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_06", "毒苹果表情6", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_07", "毒苹果表情7", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_08", "毒苹果表情8", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_09", "毒苹果表情9", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_10", "毒苹果表情10", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_11", "毒苹果表情11", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_12", "毒苹果表情12", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_13", "毒苹果表情13", "127", "邦妮", true),
            EmoteItem("UT_Item_Emoji_127_14", "毒苹果表情14", "127", "邦妮", false),
            EmoteItem("UT_Item_Emoji_127_15", "毒苹果表情15", "127", "邦妮", true),
        )),
        EmoteGroup("128", "玲玲", listOf(
            EmoteItem("UT_Item_Emoji_128_01", "怪力乱神表情1", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_02", "怪力乱神表情2", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_03", "怪力乱神表情3", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_04", "怪力乱神表情4", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_05", "怪力乱神表情5", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_06", "怪力乱神表情6", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_07", "怪力乱神表情7", "128", "玲玲", false),
            EmoteItem("UT_Item_Emoji_128_08", "怪力乱神表情8", "128", "玲玲", false),
        )),
        EmoteGroup("129", "赛克斯", listOf(
            EmoteItem("UT_Item_Emoji_129_01", "魔渊幼体表情1", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_02", "魔渊幼体表情2", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_03", "魔渊幼体表情3", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_04", "魔渊幼体表情4", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_05", "魔渊幼体表情5", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_06", "魔渊幼体表情6", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_07", "魔渊幼体表情7", "129", "赛克斯", false),
            EmoteItem("UT_Item_Emoji_129_08", "魔渊幼体表情8", "129", "赛克斯", false),
        )),
        EmoteGroup("130", "苍鲤", listOf(
            EmoteItem("UT_Item_Emoji_130_01", "金鳞御使表情1", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_02", "金鳞御使表情2", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_03", "金鳞御使表情3", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_04", "金鳞御使表情4", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_05", "金鳞御使表情5", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_06", "金鳞御使表情6", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_07", "金鳞御使表情7", "130", "苍鲤", false),
            EmoteItem("UT_Item_Emoji_130_08", "金鳞御使表情8", "130", "苍鲤", false),
        )),
        EmoteGroup("301", "超绝最可爱天使酱", listOf(
            EmoteItem("UT_Item_Emoji_301_01", "超天酱表情1", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_02", "超天酱表情2", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_03", "超天酱表情3", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_04", "超天酱表情4", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_05", "超天酱表情5", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_06", "超天酱表情6", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_07", "超天酱表情7", "301", "超绝最可爱天使酱", false),
            EmoteItem("UT_Item_Emoji_301_08", "超天酱表情8", "301", "超绝最可爱天使酱", false),
        )),
        EmoteGroup("302", "主播女孩", listOf(
            EmoteItem("UT_Item_Emoji_302_01", "糖糖表情1", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_02", "糖糖表情2", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_03", "糖糖表情3", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_04", "糖糖表情4", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_05", "糖糖表情5", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_06", "糖糖表情6", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_07", "糖糖表情7", "302", "主播女孩", false),
            EmoteItem("UT_Item_Emoji_302_08", "糖糖表情8", "302", "主播女孩", false),
        )),
        EmoteGroup("303", "吉尔·斯汀雷", listOf(
            EmoteItem("UT_Item_Emoji_303_01", "吉尔表情1", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_02", "吉尔表情2", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_03", "吉尔表情3", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_04", "吉尔表情4", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_05", "吉尔表情5", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_06", "吉尔表情6", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_07", "吉尔表情7", "303", "吉尔·斯汀雷", false),
            EmoteItem("UT_Item_Emoji_303_08", "吉尔表情8", "303", "吉尔·斯汀雷", false),
        )),
        EmoteGroup("304", "多萝西·海兹", listOf(
            EmoteItem("UT_Item_Emoji_304_01", "多萝西表情1", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_02", "多萝西表情2", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_03", "多萝西表情3", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_04", "多萝西表情4", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_05", "多萝西表情5", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_06", "多萝西表情6", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_07", "多萝西表情7", "304", "多萝西·海兹", false),
            EmoteItem("UT_Item_Emoji_304_08", "多萝西表情8", "304", "多萝西·海兹", false),
        )),
        EmoteGroup("305", "远野汉娜", listOf(
            EmoteItem("UT_Item_Emoji_305_01", "汉娜表情1", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_02", "汉娜表情2", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_03", "汉娜表情3", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_04", "汉娜表情4", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_05", "汉娜表情5", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_06", "汉娜表情6", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_07", "汉娜表情7", "305", "远野汉娜", false),
            EmoteItem("UT_Item_Emoji_305_08", "汉娜表情8", "305", "远野汉娜", false),
        )),
        EmoteGroup("306", "橘雪莉", listOf(
            EmoteItem("UT_Item_Emoji_306_01", "雪莉表情1", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_02", "雪莉表情2", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_03", "雪莉表情3", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_04", "雪莉表情4", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_05", "雪莉表情5", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_06", "雪莉表情6", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_07", "雪莉表情7", "306", "橘雪莉", false),
            EmoteItem("UT_Item_Emoji_306_08", "雪莉表情8", "306", "橘雪莉", false),
        )),
    )

    /**
     * Flattens GROUPS into one list in declaration order: all emotes of group 101 in their listed
     * order, then group 102, and so on through 130, then 301 to 306, with no sorting or
     * de-duplication. Object properties initialize top to bottom, so this line must stay below
     * GROUPS. If it were moved above, flatMap would run on a property not yet assigned, and
     * initializing the object would fail with a null reference. The list is built once, and every
     * caller receives that same list.
     */
    val ALL_EMOTES: List<EmoteItem> = GROUPS.flatMap { it.emotes }
    /**
     * Index from emote id to entry, built once from ALL_EMOTES. It backs every lookup in the
     * object: FEATURED, findById and imageUrl. When two entries share an id, associateBy keeps the
     * last one, so a duplicated id in GROUPS would hide the earlier entry from all lookups while
     * ALL_EMOTES still listed both. Keys are the ids exactly as written, so a lookup must match
     * case and every character after any trimming the caller does. Being private, the map is
     * reachable only through the functions below.
     */
    private val BY_ID: Map<String, EmoteItem> = ALL_EMOTES.associateBy { it.id }
    /**
     * Resolves FEATURED_IDS through BY_ID, keeping their order and dropping any id with no entry.
     * Its size is therefore at most the size of FEATURED_IDS, and it is twelve for the ids shown.
     * It must be declared after BY_ID, which it reads during initialization; placed earlier, the
     * map would still be unassigned. Its elements are the very EmoteItem instances held in
     * ALL_EMOTES and BY_ID, not copies, so a featured entry is the same object a catalog lookup
     * returns.
     */
    val FEATURED: List<EmoteItem> = FEATURED_IDS.mapNotNull { BY_ID[it] }

    /**
     * Returns the catalog entry for an id, or null when the id is null, empty, whitespace only, or
     * absent from the catalog; the result alone cannot tell those cases apart. Surrounding
     * whitespace is ignored, so " UT_Item_Emoji_101_01 " finds the same entry as the bare id, but
     * case and inner characters must match exactly. displayName builds on this function, so any
     * change to these matching rules also changes what names it shows.
     */
    fun findById(emoteId: String?): EmoteItem? {
        // isNullOrBlank covers null, "" and strings made only of whitespace. After this guard,
        // emoteId is smart-cast to a non-null String, and the trim below cannot reduce it to an
        // empty key. Blank input thus returns null without touching the map.
        if (emoteId.isNullOrBlank()) return null
        // Trimming removes only leading and trailing whitespace, so padded ids match while ids
        // that differ inside still miss. The map lookup returns null for an unknown id rather than
        // throwing, which is what lets displayName fall back to the raw text.
        return BY_ID[emoteId.trim()]
    }

    /**
     * Gives the entry's display name when the id resolves; otherwise it falls back to the argument
     * as passed, untrimmed, or to an empty string for null. Examples: "UT_Item_Emoji_101_09" gives
     * "商业之主表情9（动态）"; " UT_Item_Emoji_101_09" gives the same name because findById trims; an
     * unknown "abc " gives "abc " with its trailing space; "   " gives "   " because findById
     * returns null for blank input; null gives "". The result is never null, but it may be a raw
     * id rather than a name.
     */
    fun displayName(emoteId: String?): String =
        findById(emoteId)?.name ?: emoteId.orEmpty()

    /**
     * Builds the address of an emote's WebP image from any id string, whether or not it is in the
     * catalog. The trimmed id is URL-encoded and placed after BASE_URL with a .webp extension, and
     * catalog entries flagged animated get a query suffix. Unlike findById, it takes a non-null
     * String and does not check that the id exists, so an unknown id still yields a well-formed
     * address; only empty input returns "". Example: UT_Item_Emoji_101_01 gives BASE_URL followed
     * by UT_Item_Emoji_101_01.webp, while the animated UT_Item_Emoji_101_09 gets the same shape
     * plus ?v=anim2.
     */
    fun imageUrl(emoteId: String): String {
        // Trimming once here keeps the encoded file name and the animated lookup below in line
        // with findById. A padded id would otherwise have its spaces encoded as %20 into the file
        // name and would also miss BY_ID, losing the animated suffix.
        val id = emoteId.trim()
        // Empty or whitespace-only input returns an empty string rather than an address, so an
        // empty result means no usable id was given. Without this guard, the result would be
        // BASE_URL followed by ".webp", a path with no file name.
        if (id.isEmpty()) return ""
        // URLEncoder.encode applies form encoding, which turns a space into '+', but a '+' in a
        // URL path is a literal plus, so each '+' is replaced with %20. The replace cannot alter a
        // real plus from the id, because the encoder has already turned that into %2B. Letters,
        // digits, '_', '-', '.' and '*' pass through unchanged, so catalog ids come out as
        // written, while a '/' becomes %2F and cannot add path segments. UTF-8 is always available
        // on the JVM, so the checked exception this overload declares is not expected here.
        val encoded = URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        // 动态表情附加版本参数
        val cacheBust = if (BY_ID[id]?.animated == true) "?v=anim2" else ""
        // The concatenation relies on BASE_URL ending in a slash, and on the encoder escaping any
        // '?' or '#' in the id, so the only query string is the optional suffix. The suffix
        // depends on the animated flag found in BY_ID with the trimmed, unencoded id. Example: an
        // unknown id "foo bar" is not in BY_ID, so it gets no suffix and becomes BASE_URL followed
        // by foo%20bar.webp.
        return "$BASE_URL$encoded.webp$cacheBust"
    }
}
