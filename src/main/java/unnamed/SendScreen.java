package unnamed;

import cn.com.garrevel.GameCanvas;
import javax.microedition.lcdui.Graphics;

/**
 * Confirmation screen for sending record; GameState.lastChoice is set to 0 on success and 1 on
 * cancel or failure before returning to next.
 */
public final class SendScreen implements Renderable {

	// 0发送 1正在发送中... 2发送成功 3发送失败
	private int state;
	private Renderable next;
	
	/**
	 * Must be set before the screen is drawn, since state 0 reads record.label.
	 */
	public static Record record;
	
	public SendScreen(final Renderable nextScene) {
		next = nextScene;
	}
	
	public final void draw(Graphics graphics) {
		switch (state) {
		
			case 0:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				
				graphics.setColor(0x000000);
				graphics.drawString(record.label, 120, 160, Graphics.HCENTER | Graphics.TOP);
				TextUtil.drawFooter(graphics, "发送", "取消", 0);
				break;
				
			case 1:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				
				graphics.setColor(0x000000);
				graphics.drawString("正在发送中……", 120, 160, Graphics.HCENTER | Graphics.TOP);
				break;
				
			case 2:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				
				graphics.setColor(0x000000);
				graphics.drawString("发送成功", 120, 145, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("任意键继续", 120, 175, Graphics.HCENTER | Graphics.TOP);
				break;
				
			case 3:
				graphics.setColor(0xFFFFFF);
				graphics.fillRect(0, 0, 240, 320);
				
				graphics.setColor(0x000000);
				graphics.drawString("发送失败", 120, 145, Graphics.HCENTER | Graphics.TOP);
				graphics.drawString("任意键继续", 120, 175, Graphics.HCENTER | Graphics.TOP);
				break;
				
			default: break;
		}
	}
	
	public final void update() {
		switch (state) {
		
			case 0:
				if (KeyState.consumeKey(49184)) {
					state = 1;
					KeyState.reset();
				}
				
				// 如果用户不需要发送，即按下了“取消”按钮
				if (KeyState.wasPressed(65536)) {
					GameState.lastChoice = 1;
					GameCanvas.scene = next;
					
					KeyState.reset();
				}
				
				break;
				
			case 1:
				
				// 等待发送结果: the "sending" page has been drawn once; the message (record.label to
				// port record.offset) goes out through the SMS connection, and its result picks the
				// page.
				state = SmsPayCanvas.sendSms(String.valueOf(record.offset), record.label) == 0 ? 2 : 3;
				break;
				
			case 2:
				// 用户任意键退出
				if (KeyState.heldKeys != 0) {
					GameState.lastChoice = 0;
                    GameCanvas.scene = next;

                    KeyState.reset();
				}
				
				break;
				
			case 3:
				// 用户任意键退出
				if (KeyState.heldKeys != 0) {
					 GameState.lastChoice = 1;
					 GameCanvas.scene = next;

					 KeyState.reset();
				}
				
				break;
				
			default: break;
		}
	}
	
	public final void reset() {}
	
}
