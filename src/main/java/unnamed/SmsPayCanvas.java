/*
 * Shows a full-screen purchase dialog for one of eight items, sends a payment text message once
 * the user confirms, and stores how much has been paid for each item in a record store. purchase
 * runs on its caller's thread and calls runPayment once per message. runPayment builds a fresh
 * canvas, makes it current and checks its state field every 500 ms. Meanwhile keyPressed, called
 * through the display, moves that state from 3 (confirm) to 1 (send), or to 2 and then 4. Payment
 * counts, port and message text are static, so every instance shares them, and each eight-entry
 * array is indexed by the same item index.
 */
package unnamed;

import cn.com.garrevel.GameMIDlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import wymskphnpk.Connector;

public final class SmsPayCanvas extends Canvas {
	/**
	 * Used both to measure characters in layoutText and to draw, so the wrap points depend on this
	 * font.
	 */
	private static Font font = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	private CarrierInfo payHelper;

	/**
	 * Holds the value of CarrierInfo.getPayMode(); the constructor only sets port and code for 0
	 * and 1, and any other value leaves the previous static values in place.
	 */
	private static int payStatus = -5173;

	/**
	 * Appended to the message text in mode 0; subCodes below is used the same way.
	 */
	private static final String[] channelCodes = { "01", "06", "15", "14",
			"17", "03", "16", "02" };

	private static final String[] subCodes = { "02", "03", "01", "04", "00",
			"01", "02", "03" };

	/**
	 * Passed to findPayInfo in mode 1 together with the parsed constant.
	 */
	private static final byte[] portIndexes = { 3, 4, 2, 5, 1, 3, 2, 1 };

	/**
	 * Shared by all instances and overwritten by each constructor; a null here makes runPayment
	 * report -1 without sending.
	 */
	private static String payCode = "1234";

	private static String payPort = "1234";

	/**
	 * Amount already paid per item, in the same unit as prices; stored raw, one byte per item, as
	 * record 1 of the store.
	 */
	private static byte[] sentCounts;
	/**
	 * Items set to true keep their paid count, so isPaid stays true. For items set to false,
	 * purchase deducts the price once it is covered, so the next purchase charges again.
	 */
	private static boolean[] consumable;

	/**
	 * The number of messages for an item is price / unitPrice; with 2 and 2 that is one message.
	 */
	private static int[] prices = { 2, 2, 2, 2, 2, 2, 2, 2 };

	/**
	 * Overwritten with the item's own price in mode 1, and the new value carries over to later
	 * dialogs.
	 */
	private static int unitPrice = 2;

	private static String[] itemNames;
	// 1 = sending, 2 = showing the result, 3 = asking for confirmation, 4 = closed
	private byte state;
	private byte itemIndex;
	private String[] lines;
	/**
	 * Pixels scrolled from the top of the text area; maxScroll is the largest allowed offset, and
	 * 0 when the text fits.
	 */
	private int scrollOffset;
	private int maxScroll;

	static {
		// Zero-filled counts are written as the first record on first run and replaced by record 1
		// on later runs; if the store fails they stay zero.
		sentCounts = new byte[8];
		consumable =new boolean[]{true,false,false,true,false,true,false,false};
		itemNames = new String[] {
				"原想葡萄老主是个糟老头，不料却是一位妙龄美女！究竟为何？快去万佛洞看看吧",
				"使用这个选项一次可以得到80000金币，而且如果继续的话还可以参加抽奖，100万奖金正等着您啊！",
				"与其苦心修炼，不如自动连升。来吧，这是成功的捷径，这是胜利的凯途！您要做的只轻轻点击，所有人员等级提高3。",
				"金币不足不用愁。请开启“十倍金钱”，消灭敌人后得到的金钱居然会变成十倍呀！快开启吧！",
				"嫌敌人过于强大无法战胜吗?轻轻一点,任何敌人都会臣服在你的脚下.",
				"购买特殊道具可以帮助你轻松过关5。",
				"这个房间藏着神秘的钥匙，为了获取钥匙必须解开象棋谜题。但是此处谜团十分复杂，需要耗费大量精力才能将谜底解开。现在购买快速过关，立即解开当前的谜题。",
				"古堡有机关，有迷雾，有神奇的蘑菇……太多谜团消耗主角太多的体力！想要立即复活继续后面更精彩的探索吗？购买原地复活，立即补满两位主角的体力。" };
		// Load the stored payment counters, or create the record on first run
		RecordStore sdb;
		try {
			sdb = RecordStore.openRecordStore("2528", true);
			if (sdb.getNumRecords() > 0) {
				sentCounts = sdb.getRecord(1);
			} else {
				sdb.addRecord(sentCounts, 0, sentCounts.length);
			}
			sdb.closeRecordStore();
		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Picks the port and message text for the current mode, builds the confirmation text and
	 * starts in state 3.
	 */
	private SmsPayCanvas(byte itemIndex) {
		this.itemIndex = itemIndex;
		this.payHelper = new CarrierInfo(GameMIDlet.instance);
		payStatus = CarrierInfo.getPayMode();
		String[] suitablePort;
		switch (payStatus) {
		case 0:
			// In mode 0 the message is space-separated fields: the returned code, fixed tokens,
			// five carrier fields, the item's channel and sub code, and a closing token.
			if ((suitablePort = CarrierInfo
					.findPayInfoByPrice(unitPrice)) == null
					|| suitablePort[0] == null || suitablePort[1] == null) {
				payPort = null;
				payCode = null;
				break;
			}
			payPort = suitablePort[1];
			payCode = new StringBuffer(suitablePort[0])
					.append(" ")
					.append("49")
					.append(" ")
					.append("062")
					.append(" ")
					.append("Z600")
					.append(" ")
					.append(
							CarrierInfo
									.getFirstCodeField()).append(" ")
					.append(CarrierInfo.getSecondCodeField())
					.append(" ").append(CarrierInfo.getThirdCodeField()).append(
							" ").append(
							CarrierInfo.getFourthCodeField()).append(" ").append(
							CarrierInfo.getFifthCodeField()).append(" ")
					.append(channelCodes[this.itemIndex]).append(" ")
					.append(subCodes[this.itemIndex]).append(" ").append("Z600")
					.toString();
			break;
		case 1:
			unitPrice = prices[this.itemIndex];
			if ((suitablePort = payHelper.findPayInfo(
					portIndexes[this.itemIndex], Integer.parseInt("49"))) == null
					|| suitablePort[0] == null
					|| suitablePort[1] == null) {
				payPort = null;
				payCode = null;
				break;
			}
			payPort = suitablePort[1];
			payCode = suitablePort[0];
			System.out.println("PAY_PORT = " + payPort);
			System.out.println("PAY_CODE = " + payCode);
			break;
		}

		System.out.println("啊111");
		// Item description first, then the prompt; with price 2 and unitPrice 2 it asks for 2 / 2
		// = 1 message.
		String[] texts = new String[] {
				itemNames[itemIndex],
				new StringBuffer().append("该服务需支付信息费").append(
						prices[itemIndex]).append("元，").append("需要发送").append(
						prices[itemIndex] / unitPrice).append(
						"条短信（" ).append(unitPrice).append(
						"元/条，不含通信费），是否发送？").toString() };
		// Partly paid items get a remaining count instead; with price 4, unitPrice 2 and 2 already
		// paid, it reports 1 sent and 2 - 1 = 1 still to send.
		if (sentCounts[itemIndex] > 0) {
			texts[1] = new StringBuffer().append("该服务共需支付信息费")
					.append(prices[itemIndex]).append("元，").append("您已经发送").append(
							sentCounts[itemIndex] / unitPrice).append("条短信，").append(
							"还需要发送").append(
							prices[itemIndex] / unitPrice
									- sentCounts[itemIndex] / unitPrice)
					.append("条（").append(unitPrice).append("元/条，不含通信费），是否发送？")
					.toString();
		}
		System.out.println("啊222");
		this.layoutText(texts);
		this.state = 3;
		System.out.println("啊3");
		setFullScreenMode(true);
	}

	/**
	 * Blocks its caller until key events on the dialog end each round, and returns the result of
	 * the last round. If the item is already covered the loop does not run and false is returned.
	 */
	public static final boolean purchase(byte itemIndex) {
		GameMIDlet.canvas.pauseDisabled = true;
		boolean pay = false;
		// Each round sends at most one message; with price 4 and unitPrice 2, two successful
		// rounds take the count 0 → 2 → 4. A failed or cancelled round stops the loop.
		while (sentCounts[itemIndex] < prices[itemIndex]) {
			if (!(pay = runPayment(itemIndex))) {

				break;
			}
		}
		// For items set to false, the count drops back by the price and is saved, leaving only any
		// excess.
		if(!consumable[itemIndex]&&sentCounts[itemIndex] >= prices[itemIndex]){
			sentCounts[itemIndex]-=prices[itemIndex];
			saveRecords();
		}
		// Gives the display back to the game canvas once the dialog rounds are over.
		GameMIDlet.display.setCurrent(GameMIDlet.canvas);
		GameMIDlet.canvas.setFullScreenMode(true);
		// Keys held when the pay screen came up were released on it, not on the game's canvas:
		// dropped here, or the game would go on seeing them held (a player walking on by itself).
		KeyState.reset();
		System.out.println(pay);
		GameMIDlet.canvas.pauseDisabled = false;
		return pay;
	}

	public static final boolean isPaid(byte itemIndex) {
		if (sentCounts[itemIndex] < prices[itemIndex]) {
			return false;
		}
		return true;
	}

	private static final boolean runPayment(byte itemIndex) {
		SmsPayCanvas sdc = new SmsPayCanvas(
				itemIndex);
		GameMIDlet.display.setCurrent(sdc);
		System.out.println("c.stat = " + sdc.state);

		// Waits until the user either confirms (state 1) or a result has been dismissed (state 4);
		// cancelling passes through state 2 first.
		while (sdc.state != 1 && sdc.state != 4) {
			try {
				System.out.println("--------------kook");
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		System.out.println("--------------1");
		byte state;
		if (sdc.state == 1) {
			if (payPort == null) {
				state = -1;
			} else {
				if (payCode == null) {
					state = -1;
				} else {
					state = sendSms(payPort, payCode);
				}
			}
			sdc.showResult(state);
			// Makes the dialog current again if another displayable took over while sending, so
			// the result can be read and dismissed.
			if (GameMIDlet.display.getCurrent() != sdc) {
				GameMIDlet.display.setCurrent(sdc);
			}
		} else {
			// Reaching here means the user cancelled, so code 1 makes the round count as a
			// failure.
			state = 1;
		}
		// Waits for the user to dismiss the result screen before returning.
		while(sdc.state!=4){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (state == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Overwrites record 1, which the static initializer creates on first run.
	 */
	private static final void saveRecords() {
		RecordStore sdb;
		try {
			sdb = RecordStore.openRecordStore("2528", true);
			sdb.setRecord(1, sentCounts, 0, sentCounts.length);

			sdb.closeRecordStore();

		} catch (RecordStoreFullException e) {
			e.printStackTrace();
		} catch (RecordStoreNotFoundException e) {
			e.printStackTrace();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps greedily, one character at a time, to 220 px. A line closes on the character that
	 * brings its width to 220 or more, so that character stays on the line. Each text starts on a
	 * new line.
	 */
	private void layoutText(String[] texts) {
		int width = 220;
		Vector wrapped = new Vector();

		for (int i = 0; i < texts.length; i++) {
			String text = texts[i];
			int lineWidth = 0;
			int start = 0;
			int end = 0;
			int length = text.length();
			while (end < length) {
				lineWidth += font.charWidth(text.charAt(end++));
				if (lineWidth >= width) {
					wrapped.addElement(text.substring(start, end));
					start = end;
					lineWidth = 0;
				}
			}
			if (start < end)
				wrapped.addElement(text.substring(start, end));
		}
		int count = wrapped.size();
		String[] wrappedLines = new String[count];
		for (int i = 0; i < count; i++) {
			wrappedLines[i] = (String) wrapped.elementAt(i);
		}
		this.lines = wrappedLines;
		this.scrollOffset = 0;
		// Lines are 20 px apart and the clip shows 270 px; 16 lines give 320 - 270 = 50 px of
		// scroll.
		this.maxScroll = (this.lines.length * 20 - 270);
		if (this.maxScroll < 0)
			this.maxScroll = 0;
	}

	/**
	 * Takes a sendSms code, or 1 for a cancel; only 0 adds unitPrice to the item's count and saves
	 * it before the success text.
	 */
	private void showResult(byte result) {
		String[] texts;
		switch (result) {
		case 0:
			sentCounts[this.itemIndex] += unitPrice;
			saveRecords();
			texts = new String[] { "发送成功！", "您可以返回游戏中确定道具或功能。",
					"请及时保存游戏，以免出现意外情况，造成不必要的损失。" };
			break;
		case 1:
			texts = new String[] { "发送失败！", "用户取消。" };
			break;
		case 2:
			texts = new String[] {
					"发送失败！",
					"手机卡过期，非移动的电话卡，或余额不足订购费用其它失败原因。" };
			break;
		case 3:
			texts = new String[] { "发送失败！", "模拟器无法完成付费操作。" };
			break;
		case 4:
			texts = new String[] { "发送失败！", "指令获取失败。" };
			break;
		default:
			texts = new String[] { "发送失败！", "未知错误。" };
		}

		this.layoutText(texts);

		// State 2 waits for a soft key, which moves the dialog to 4.
		this.state = 2;
		this.repaint();
	}

	protected final void paint(Graphics graphics) {
		System.out.println("Paint---");
		graphics.setFont(font);
		graphics.setColor(0x000000);
		// Clears a 400×400 area before drawing any state; state 1 just shows a waiting message.
		graphics.fillRect(0, 0, 400, 400);
		switch (this.state) {
		case 1:
			graphics.setColor(0xFFFFFF);
			graphics.drawString("发送中，请稍等。",8, 20, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			GameUtil.drawOutlinedString(graphics, "确定",2, 318, 36, 0,
					0xFFFFFF);
			graphics.setColor(0xFFFFFF);
			
			graphics.setClip(8, 20, 240,  270);
			for (int i = 0; i < this.lines.length; i++) {
				graphics.drawString(this.lines[i], 8,
						20 - this.scrollOffset + i * 20, Graphics.TOP | Graphics.LEFT);
			}
			if (this.scrollOffset > 0) {
				graphics.fillTriangle(114, 293, 126, 293, 120, 301);
			}
			if (this.scrollOffset < this.maxScroll) {
				graphics.fillTriangle(114, 17, 126, 17, 120, 9);
			}
			break;
		case 3:
			// The left label reads "scroll down" until the text is at its end, and only then
			// "send", so the user has to scroll through the whole prompt to confirm.
			GameUtil.drawOutlinedString(graphics,
					this.scrollOffset < this.maxScroll ? "向下滚动" : "发送",
					2, 318, 36, 0, 0xFFFFFF);
			GameUtil.drawOutlinedString(graphics, "取消",
					238, 318, 40, 0,
					0xFFFFFF);
			// Text is clipped to 240×270 at (8, 20) and shifted up by scrollOffset.
			graphics.setClip(8, 20, 240, 270);
			graphics.setColor(0xFFFFFF);
			for (int i = 0; i < this.lines.length; i++) {
				graphics.drawString(this.lines[i], 8,
						20 - this.scrollOffset + i * 20, Graphics.TOP | Graphics.LEFT);
			}
			if (this.scrollOffset > 0) {
				graphics.fillTriangle(114, 293, 126, 293, 120, 301);
			}
			if (this.scrollOffset < this.maxScroll) {
				graphics.fillTriangle(114, 17, 126, 17, 120, 9);
			}
			break;
		}
	}

	protected final void keyPressed(int keyCode) {
		System.out.println("keyPressed ---");
		switch (this.state) {
		case 2:
			if (keyCode == KeyState.maskToKeyCode(32768)
					|| keyCode == KeyState.maskToKeyCode(65536)) {
				this.state = 4;
			}
			break;
		case 3:
			// The first soft key scrolls 30 px at a time, clamped to maxScroll, and only at the
			// end sets state 1, which lets runPayment send.
			if (keyCode == KeyState.maskToKeyCode(32768)) {
				if (this.scrollOffset < this.maxScroll) {
					this.scrollOffset += 30;
					if (this.scrollOffset > this.maxScroll) {
						this.scrollOffset = this.maxScroll;
					}
					repaint();
				} else {
					this.state = 1;
				}
			} else if (keyCode == KeyState.maskToKeyCode(65536)) {
				showResult((byte) 1);
			} else if ((keyCode == 4)
					|| (GameMIDlet.canvas.getGameAction(keyCode) == Canvas.UP)) {
				this.scrollOffset -= 30;
				if (this.scrollOffset < 0) {
					this.scrollOffset = 0;
				}
				repaint();
			} else if ((keyCode == 256)
					|| (GameMIDlet.canvas.getGameAction(keyCode) == Canvas.DOWN)) {
				this.scrollOffset += 30;
				if (this.scrollOffset > this.maxScroll) {
					this.scrollOffset = this.maxScroll;
				}
				repaint();
			}
			break;
		}
	}

	/**
	 * Taps below y 298 act as the soft keys, with x under 60 for the first and over 180 for the
	 * second; taps on the arrow areas send KEY_NUM2 or KEY_NUM8.
	 */
	protected final void pointerPressed(int x, int y) {
		if (y > 298) {
			if (x < 60) {
				this.keyPressed(KeyState.maskToKeyCode(32768));
			} else if (x > 180) {
				this.keyPressed(KeyState.maskToKeyCode(65536));
			}
		} else {
			if ((x >= 114 && x <= 126)) {
				if (y >= 9 && y <= 17) {
					this.keyPressed(Canvas.KEY_NUM2);
				} else if (y >= 293 && y <= 301) {
					this.keyPressed(Canvas.KEY_NUM8);
				}
			}
		}
	}

	/**
	 * Returns 0 when sent, 1 when the platform refuses permission, 2 on an IOException (the
	 * initial value is kept), and -1 on any other exception. showResult maps these to messages,
	 * with -1 falling to the default case. SendScreen sends its message through it as well.
	 */
	static byte sendSms(String port, String msg) {
		System.out.println("SEND MESSAGE -- PORT:[" + port + "] TEXT:[" + msg
				+ "]");
		byte result = 2;
		MessageConnection conn = null;
		try {
			TextMessage txtmsg;
			String address = new StringBuffer("sms://").append(port).toString();
			conn = (MessageConnection) Connector.open(address);
			txtmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
			txtmsg.setAddress(address);
			txtmsg.setPayloadText(msg);

			System.currentTimeMillis();
			conn.send(txtmsg);
			result = 0;

		} catch (SecurityException e) {
			result = 1;
		} catch (IOException e) {
		} catch (Exception e) {
			result = -1;
		} finally {
			// The connection is closed whether or not sending worked; a failure to close is only
			// printed and leaves result unchanged.
			try {
				if (conn != null)
					conn.close();
			} catch (IOException e) {

				e.printStackTrace();
			}

		}

		return result;
	}

	private static final String[] brandNames = new String[] { "Nokia",
			"Motorola", "sonyericsson", "Samsung", "NEC", "Panasonic", "TCL",
			"dopod", "BenQSiemens", "Lenovo", "LG" };

	/**
	 * brandModels[i] lists the model strings for brandNames[i], so both arrays must keep the same
	 * order and length.
	 */
	private static final String[][] brandModels = new String[][] {
			new String[] { "N7210", "N7610", "QD", "N7260", "N6101", "N6230i",
					"N7370", "N73", "E62", "N5500", "5800" },
			new String[] { "A760", "V600", "V878", "E680", "C650", "E398",
					"A668", "E2", "V8", "L7", "L6", "E6", "K1" },
			new String[] { "K700C", "K506", "K790", "T628", "P908", "K300C",
					"W958C" }, new String[] { "S208", "E108", "D508", "X108",
					"D608", "P318", "E258" }, new String[] { "N800", "N810",
					"N820", "NK", "N100" }, new String[] { "MX6", "X800",
					"A500" }, new String[] { "E767" }, new String[] { "585",
					"710", "S1" }, new String[] { "EL71" }, new String[] {
					"V800", "S9" }, new String[] { "KG90n", "KG77" } };

	/**
	 * Searches linearly and returns the first brand whose list holds exactly termName, or null
	 * when no list does.
	 */
	public static final String getBrandName(String termName) {
		for (int i = 0; i < brandNames.length; i++) {
			for (int j = 0; j < brandModels[i].length; j++) {
				if (brandModels[i][j].equals(termName)) {
					return brandNames[i];
				}
			}
		}
		System.out
				.println("[CommonPay.getBrandName(String)]  Cannot identify this term: "
						+ termName);

		return null;
	}
}
