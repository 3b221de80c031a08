package unnamed;

/**
 * Story-stage lines. Line k is the hint for the stage where variables[0] is 100 - k; the loading
 * screen shows it as its text and the menu as its hint.
 */
public final class QuestScript {
    public static String[] storyLines = {
        "初到村子，先四处走走，和村里的人说说话。",
        "听说村外有一道门，穿过它去看看外面的世界。",
        "前方有妖怪出没，整顿好队伍再上路。",
        "一路辛苦，记得在存档点保存进度。"
    };
}
