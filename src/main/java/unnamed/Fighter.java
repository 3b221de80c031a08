package unnamed;

/**
 *   角色属性
 */
public final class Fighter {
	//角色名称
	public String name;
	//设备槽
	public int[] partIds;
	//标志位
	public boolean[] marked;
	//按元素区分的装备标志
	public byte[] elementFlags;
	//已学技能
	public ChainList skills;
	//经验值
	public int exp;
	//等级
	public int level;
	//角色属性
	public int[] stats;
	//角色设备效果
    public int[] bonus;
	//角色表索引
	public int heroIndex;
	public int race;
	public int spriteIndex;

    /**
	 * 构造
	 * @param fighterId 角色ID
	 */
	public Fighter(int fighterId) {
		this.heroIndex = fighterId;
	}
	/**
	 * 从角色表初始化数据
	 */
	public final void load() {
		name = GameData.entities[heroIndex].name;
		marked = new boolean[GameData.flagNames.length];
		skills = new ChainList();
		level = GameData.entities[heroIndex].startLevel;
		if (GameData.entities[heroIndex].skillLevels != null) {
			for (int i = 0; i < GameData.entities[heroIndex].skillLevels.length; i++) {
				if (level == GameData.entities[heroIndex].skillLevels[i]) {
					skills.accept(new Integer(GameData.entities[heroIndex].skillIds[i]));
				}
			}
		}
		exp = 0;
		stats = new int[GameData.levelNames.length];
		// Only the first attrNames.length entries of stats are filled; stats is sized by
		// levelNames, so that table must be at least as long.
		for (int i = 0; i < GameData.attrNames.length; i++) {
			// level is used as a one-based column, so level 0 would index -1 and throw.
			stats[i] = GameData.entities[heroIndex].levelTable[i][level - 1];
		}
		partIds = new int[GameData.slotNames.length];
		for (int i = 0; i < partIds.length; i++) {
			partIds[i] = GameData.entities[heroIndex].startEquipment[i];
		}
		// sumBonuses must run after partIds is filled, because it reads every slot to build bonus.
		sumBonuses();
		race = GameData.entities[heroIndex].classIndex;
		spriteIndex = GameData.entities[heroIndex].walkSprite;
		// updateElementFlags skips empty slots (-1), as sumBonuses does.
		updateElementFlags();
	}
	/**
	 *   重新计算设备效果
	 */
	private void sumBonuses() {
		bonus = new int[GameData.attrNames.length];
		for (int i = 0; i < partIds.length; i++) {
			for (int j = 0; j < bonus.length; j++) {
				if (partIds[i] != -1) {
					// A slot of -1 means empty and adds nothing; for example stats of 3 and 5 in
					// two filled slots give bonus 8.
					bonus[j] += GameData.equipment[partIds[i]].stats[j];
				}
			}
		}
	}
	
	/**
	 *   HP、MP 回满到当前上限
	 */
	public final void restoreHpMp() {
		int[] maxValues = allValues();
		// Only the first two entries are copied, so entries 0 and 1 keep a snapshot that later
		// changes to bonus do not follow.
		for (int i = 0; i < 2; i++) {
			stats[i] = maxValues[i];
		}		
	}
	/**
	 * 取一项角色属性
	 * @param index 属性索引
	 * @return  角色属性
	 */
	public final int valueAt(int index) {
		return GameData.entities[heroIndex].levelTable[index][level - 1] + bonus[index];
	}
	/**
	 *  取所有角色属性
	 * @return 所有角色属性
	 */
	public final int[] allValues() {
		int[] values = new int[GameData.attrNames.length];
		for (int i = 0; i < values.length; i++) {
			values[i] = valueAt(i);
		}
		return values;
	}
	/**
	 *  重新计算所有角色属性
	 * @return 所有角色属性
	 */
	public final int[] computeValues() {
		int[] values = new int[GameData.attrNames.length];
		for (int i = 0; i < values.length; i++) {
			switch(i) {
			case 3: 
			// Indexes 2 and 3 add bonus on top of the stored stat, indexes 0 and 1 use the stored
			// stat alone, and every other index is recomputed from the table.
			case 2: values[i] = stats[i] + bonus[i];break; 
			case 1: 
			case 0: values[i] = stats[i];break; 
			default: values[i] = valueAt(i);
			                              
			}
		}
		return values;
	}
	/**
	 * 按元素更新装备标志
	 */
	public final void updateElementFlags() {
		elementFlags = new byte[GameData.flagSlots.length];
		for (int i = 0; i < partIds.length; i++) {
			if (partIds[i] < 0) {
				continue;
			}
			// Category 0 items set bit 1 of each flag and all other categories set bit 2, so a
			// byte of 3 means both kinds set it.
			if (GameData.equipment[partIds[i]].category == (byte) 0) {
				if (partIds[i] >= 0) {
					for (int j = 0; j < GameData.equipment[partIds[i]].flagBits.length; j++) {						
						if (GameData.equipment[partIds[i]].flagBits[j]) {
							elementFlags[j] = (byte) (elementFlags[j] | 1);
						}
					}
				}
			} else {
				for (int j = 0; j < GameData.equipment[partIds[i]].flagBits.length; j++) {
					if (GameData.equipment[partIds[i]].flagBits[j]) {
						elementFlags[j] = (byte) (elementFlags[j] | 2);
					}
				}
			}
		}

	}
	/**
	 *  添加设备效果
	 * @param equipId 设备ID
	 */
	public final void addBonus(int equipId) {
		for (int i = 0; i < bonus.length; i++) {
			// An id of -1 leaves bonus unchanged, which keeps addBonus and removeBonus symmetric
			// for empty slots.
			if (equipId != -1) {
				bonus[i] += GameData.equipment[equipId].stats[i];
			}
		}
	}
	/**
	 *  去除设备效果
	 * @param equipId 设备ID
	 */
	public final void removeBonus(int equipId) {
		for (int i = 0; i < bonus.length; i++) {
			if (equipId != -1) {
				bonus[i] -= GameData.equipment[equipId].stats[i];
			}
		}
	}
	/**
	 * 统计第1至4槽中含该标志的装备数
	 * @param element  元素索引
	 * @return             数量
	 * 
	 */
	public final int armourElementCount(int element) {
		int count = 0;
		// Only slots 1 to 4 are counted; slot 0 is left out, and partIds needs at least five
		// entries.
		for (int i = 1; i < 5; i++) {
			if (partIds[i] >= 0 && GameData.equipment[partIds[i]].flagBits[element]) {
				count ++;
			}
		}
		return count;
	}
	/**
	 * 非0类装备含该标志时返回1
	 * @param element   元素索引
	 * @param equipId  装备索引
	 * @return            增幅
	 */
	public static int armourElementOf(int element, int equipId) {
		return (equipId >= 0 && GameData.equipment[equipId].flagBits[element] && GameData.equipment[equipId].category != (byte) 0)? 1 : 0;
	}
	/**
	 * 第0槽装备含该标志时返回9
	 * @param element     元素索引
	 * @return            增幅
	 */
	public final int weaponElementValue(int element) {
		return partIds[0] >= 0 && GameData.equipment[partIds[0]].flagBits[element] ? 9 : 0;
	}
	/**
	 * 0类装备含该标志时返回9
	 * @param element       元素索引
	 * @param equipId 装备索引
	 * @return           增幅
	 */
	public static int weaponElementValueOf(int element, int equipId) {
		return (equipId >= 0 && GameData.equipment[equipId].flagBits[element] && GameData.equipment[equipId].category == (byte) 0) ? 9 : 0;
	}
}
