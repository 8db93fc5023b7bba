package unnamed;

/**
 * Static game data: the help text, the title menu, the level and skill tables, revive and the
 * billing settings.
 */
public final class Globals {
	/** The help text of SettingsScreen's text page. '(' and ')' mark highlighted headings. */
	public static String defaultTitle = "(故事)少年李逍与灵儿、月如结伴闯荡江湖，一路击退山贼与野狼，终要直面盘踞前方的蛇妖。"
			+ "(按键)2或↑：向上。8或↓：向下。4或←：向左。6或→：向右。"
			+ "5、确定键或左软键：确认。右软键：返回或取消。"
			+ "*键：战斗中开关自动攻击。#键：战斗中开关自动逃跑，也可为物品说明翻页。"
			+ "(标题)新的游戏：从头开始。继续游戏：从三个存档中选择读取。快速读取：读取存档一。"
			+ "声音设置：调节音量。跳过序章：三人直接出发。网络设置：选择直连或代理。"
			+ "游戏帮助：即本页，按上下键滚动。通关离开：打过剧情战后可离开。退出游戏：结束程序。"
			+ "(据点)购买：买入道具和装备。出售：以六成价格卖出。战斗：前往野外或剧情战。其他：存档或回到标题。"
			+ "(战斗)攻击：普通攻击一名敌人。魔法：消耗法力施放技能。物品：使用携带的道具。逃跑：只在野外战斗中可用。"
			+ "队伍全灭后可选择就地复活。";

	public static String[] mainMenu = { "新的游戏", "继续游戏", "快速读取", "声音设置", "跳过序章", "网络设置",
			"游戏帮助", "通关离开", "退出游戏" };
	public static int[] actionCodes = { 1, 5, 2, 3, 4, 7, 9, 10, 11 };
	/** The list each main menu entry opens; SettingsScreen turns the first 1 into -1. */
	public static int[] stageFlags = { 1, 1, -1, 3, -1, 4, 2, -1, -1 };

	public static int exitStage = 99;
	public static boolean reviveEnabled = true;
	public static int reviveActionId = 4;

	/**
	 * One row per party member (index 1..3 is row 0..2): the first level, then per level 1..5 the
	 * experience needed for the next level and the gains +max HP, +max MP, +attack, +magic,
	 * +defence, +magic defence, +speed.
	 */
	public static int[][] levelTables = {
		{ 1,
			50, 0, 0, 0, 0, 0, 0, 0,
			120, 20, 5, 4, 2, 2, 1, 1,
			250, 22, 5, 4, 2, 2, 1, 1,
			400, 24, 6, 5, 3, 3, 2, 1,
			600, 26, 6, 5, 3, 3, 2, 1 },
		{ 1,
			50, 0, 0, 0, 0, 0, 0, 0,
			120, 15, 8, 2, 4, 1, 2, 1,
			250, 16, 9, 2, 4, 1, 2, 1,
			400, 17, 10, 3, 5, 2, 3, 1,
			600, 18, 11, 3, 5, 2, 3, 1 },
		{ 1,
			50, 0, 0, 0, 0, 0, 0, 0,
			120, 25, 3, 5, 1, 3, 1, 2,
			250, 27, 3, 5, 1, 3, 1, 2,
			400, 29, 4, 6, 2, 4, 1, 2,
			600, 31, 4, 6, 2, 4, 1, 2 }
	};

	/** Indexed by party index (row 0 unused): pairs of level and the skill id learned there. */
	public static short[][] skillTables = {
		{},
		{ 2, 25 },
		{ 2, 23 },
		{ 2, 20, 3, 25 }
	};

	public static String primaryTarget = "";
	public static String primaryCode = "";
	public static String secondaryTarget = "";
	public static String secondaryCode = "";
	public static String channel = "";
	public static String userId = "";
	public static boolean appendChannel = false;
	public static boolean appendUserId = false;
	public static boolean appendSuffix = false;
	/** Numeric: the evaluator's "part" reads it with Integer.parseInt. */
	public static String partNumber = "0";
	public static boolean tradeDone = false;
	public static String sms1Number = "";
	public static String sms2Number = "";
}
