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
	//标志位按槽区分
	public byte[] flags;
	//特殊槽
	public ChainList extras;
	//等级阶段
	public int phase;
	//职业ID
	public int kind;
	//角色属性
	public int[] levels;
	//角色设备效果
    public int[] bonus;
	//角色表索引
	public int slot;
	public int rank;
	public int power;

    /**
	 * 构造
	 * @param fighterId 角色ID
	 */
	public Fighter(int fighterId) {
		this.slot = fighterId;
	}
	/**
	 * 从角色表初始化数据
	 */
	public final void load() {
		name = GameData.entities[slot].name;
		marked = new boolean[GameData.flagNames.length];
		extras = new ChainList();
		kind = GameData.entities[slot].startLevel;
		if (GameData.entities[slot].skillLevels != null) {
			for (int i = 0; i < GameData.entities[slot].skillLevels.length; i++) {
				if (kind == GameData.entities[slot].skillLevels[i]) {
					extras.accept(new Integer(GameData.entities[slot].skillIds[i]));
				}
			}
		}
		phase = 0;
		levels = new int[GameData.levelNames.length];
		// Only the first attrNames.length entries of levels are filled; levels is sized by
		// levelNames, so that table must be at least as long.
		for (int i = 0; i < GameData.attrNames.length; i++) {
			// kind is used as a one-based column, so kind 0 would index -1 and throw.
			levels[i] = GameData.entities[slot].levelTable[i][kind - 1];
		}
		partIds = new int[GameData.slotNames.length];
		for (int i = 0; i < partIds.length; i++) {
			partIds[i] = GameData.entities[slot].startEquipment[i];
		}
		// sumBonuses must run after partIds is filled, because it reads every slot to build bonus.
		sumBonuses();
		rank = GameData.entities[slot].classIndex;
		power = GameData.entities[slot].walkSprite;
		// updateFlags skips empty slots (-1), as sumBonuses does.
		updateFlags();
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
	 *   取最新的角色属性
	 */
	public final void refreshLevels() {
		int[] calcedValues = allValues();
		// Only the first two entries are copied, so entries 0 and 1 keep a snapshot that later
		// changes to bonus do not follow.
		for (int i = 0; i < 2; i++) {
			levels[i] = calcedValues[i];
		}		
	}
	/**
	 * 取一项角色属性
	 * @param index 属性索引
	 * @return  角色属性
	 */
	public final int valueAt(int index) {
		return GameData.entities[slot].levelTable[index][kind - 1] + bonus[index];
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
			// Indexes 2 and 3 add bonus on top of the stored level, indexes 0 and 1 use the stored
			// level alone, and every other index is recomputed from the table.
			case 2: values[i] = levels[i] + bonus[i];break; 
			case 1: 
			case 0: values[i] = levels[i];break; 
			default: values[i] = valueAt(i);
			                              
			}
		}
		return values;
	}
	/**
	 * 更新标志位按槽
	 */
	public final void updateFlags() {
		flags = new byte[GameData.flagSlots.length];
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
							flags[j] = (byte) (flags[j] | 1);
						}
					}
				}
			} else {
				for (int j = 0; j < GameData.equipment[partIds[i]].flagBits.length; j++) {
					if (GameData.equipment[partIds[i]].flagBits[j]) {
						flags[j] = (byte) (flags[j] | 2);
					}
				}
			}
		}

	}
	/**
	 *  添加设备效果
	 * @param heId 设备ID
	 */
	public final void addBonus(int heId) {
		for (int i = 0; i < bonus.length; i++) {
			// An id of -1 leaves bonus unchanged, which keeps addBonus and removeBonus symmetric
			// for empty slots.
			if (heId != -1) {
				bonus[i] += GameData.equipment[heId].stats[i];
			}
		}
	}
	/**
	 *  去除设备效果
	 * @param heId 设备ID
	 */
	public final void removeBonus(int heId) {
		for (int i = 0; i < bonus.length; i++) {
			if (heId != -1) {
				bonus[i] -= GameData.equipment[heId].stats[i];
			}
		}
	}
	/**
	 * 统计第1至4槽中含该标志的装备数
	 * @param attrIndex  属性索引
	 * @return             数量
	 * 
	 */
	public final int countSet(int attrIndex) {
		int count = 0;
		// Only slots 1 to 4 are counted; slot 0 is left out, and partIds needs at least five
		// entries.
		for (int i = 1; i < 5; i++) {
			if (partIds[i] >= 0 && GameData.equipment[partIds[i]].flagBits[attrIndex]) {
				count ++;
			}
		}
		return count;
	}
	/**
	 * 非0类装备含该标志时返回1
	 * @param attrIndex   属性索引
	 * @param equipIndex  装备索引
	 * @return            增幅
	 */
	public static int bitIfSide(int attrIndex, int equipIndex) {
		return (equipIndex >= 0 && GameData.equipment[equipIndex].flagBits[attrIndex] && GameData.equipment[equipIndex].category != (byte) 0)? 1 : 0;
	}
	/**
	 * 第0槽装备含该标志时返回9
	 * @param index       属性索引
	 * @return            增幅
	 */
	public final int bonusIfFirst(int index) {
		return partIds[0] >= 0 && GameData.equipment[partIds[0]].flagBits[index] ? 9 : 0;
	}
	/**
	 * 0类装备含该标志时返回9
	 * @param attr       属性索引
	 * @param equipIndex 装备索引
	 * @return           增幅
	 */
	public static int bitIfOtherSide(int attr, int equipIndex) {
		return (equipIndex >= 0 && GameData.equipment[equipIndex].flagBits[attr] && GameData.equipment[equipIndex].category == (byte) 0) ? 9 : 0;
	}
}
