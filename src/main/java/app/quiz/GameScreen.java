package app.quiz;

import javax.microedition.lcdui.Graphics;

public final class GameScreen {

	public int screenId = 0;
	public int mode = 0;
	public char[] text = new char[0];
	public TextRenderer textRenderer;
	public short[][] lineIndex;
	public char[] caption = new char[0];
	public GameContext canvas;
	public static int resultPage = 0;
	public static boolean[] pageScrolls = new boolean[3];
	public GameScreen previous;
	public int indent = 0;
	public int topY = 0;
	public int width = 0;
	public int height = 0;
	public int innerY = 0;
	public int bottomY = 0;
	public int gap = 0;
	public int clipX = 0;
	public int clipY = 0;
	public int clipWidth = 0;
	public int clipHeight = 0;
	public int buttons;
	public static int maxNameLength;
	private boolean running;
	public int footerY = 0;
	public int pendingKey = -1;
	public boolean scrollable = false;
	public int scrollOffset = 0;
	public int visibleRows = 0;
	public int cursor = 0;
	public StringBuffer typed;
	public long hideTimer;

	private GameScreen(int sid, int mode, char[] t, char[] c,
			TextRenderer renderer, GameContext cnv, int buttons) {
		Game.keyFlags = 0;
		screenId = sid;
		this.mode = mode;
		text = t;
		caption = c;
		this.buttons = (byte) buttons;
		textRenderer = renderer;
		canvas = cnv;
		previous = GameContext.currentScreen;
		scrollable = false;
		switch (mode) {
		case 0:
			indent = 0;
			topY = 0;
			break;
		case 1:
		case 2:
		case 6:
		case 11:
			indent = 2;
			topY = GameContext.fontSmall.ascent + 2;
			break;
		case 3:
			indent = 2;
			topY = 75;
			break;
		}

		width = 240 - (indent << 1);
		height = 300 - topY - 20;
		innerY = topY + 2;
		bottomY = topY + height - 2;
		gap = GameContext.arrowHeight;
		clipX = indent + 2;
		clipY = innerY + gap + 2;
		clipWidth = width - 4;
		clipHeight = height - 4 - (gap * 2) - 4;

		lineIndex = textRenderer
				.wrapLines(t, clipWidth - (clipWidth >> 4));
		int th = lineIndex.length
				* (textRenderer.ascent + textRenderer.descent)
				- textRenderer.descent;

		pendingKey = -1;
		if (th > clipHeight)
			scrollable = true;
		if (screenId == 10) {
			visibleRows = clipHeight / (textRenderer.ascent + textRenderer.descent)
					- 1;
			// score pages: page 0 has 4 rows, pages 1 and 2 have 40 rows each
			if (4 > visibleRows)
				pageScrolls[0] = true;
			if (40 > visibleRows)
				pageScrolls[1] = true;
			if (40 > visibleRows)
				pageScrolls[2] = true;
			resultPage = 0;
			scrollable = pageScrolls[0];
		} else {
			visibleRows = clipHeight / (textRenderer.ascent + textRenderer.descent);
		}

		switch (mode) {
		case 2: {
			clipY = clipY + ((clipHeight - th - 16 - 8) >> 1);
			footerY = clipY + th + 8;
			if (screenId == 8) {
				typed = new StringBuffer();
				hideTimer = 50000;
			}
		}
			break;

		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, 240, 300);
		if (mode == 0) {
			g.setColor(0xFF000000);
			if (screenId == 9) {
				g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
				g.fillRect(0, 0, canvas.getWidth(), canvas
						.getHeight());
			} else {
				g.fillRect(0, 0, 240, 300);
			}
		} else if (mode == 3) {
			g.setColor(0xFF000000);
			GameContext.drawFrameBand(g, clipY - textRenderer.descent,
					clipHeight + (textRenderer.descent * 2));
		} else {
			GameContext.drawStripedBackground(g);
		}
		if (caption != null && caption.length != 0 && !caption.equals("")
				&& screenId != 9) {
			g.setClip(0, 0, 240, 300);
		
			g.setColor(0x1C4E63);
			g.fillRect(0, 0, 240, (GameContext.fontSmall.ascent + 2));
			g.setColor(0xFFE8C90F);
			g.drawLine(0, (GameContext.fontSmall.ascent + 2), 240,
					(GameContext.fontSmall.ascent + 2));
			GameContext.fontSmall.layoutAndDraw(g, caption, 0, 0, 240,
					GameContext.fontSmall.ascent, 3);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		switch (screenId) {
		case 0:
		case 1:
		case 2:
			if (scrollable)
				textRenderer.drawLines(g, text, lineIndex, clipX, clipY + 2
						- (scrollOffset % (textRenderer.ascent + textRenderer.descent)),
						clipWidth, 1, scrollOffset
								/ (textRenderer.ascent + textRenderer.descent),
						visibleRows + 2);
			else
				textRenderer.layoutAndDraw(g, text, clipX, clipY, clipWidth,
						clipHeight, 3);
			break;
		case 9:
			g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
			textRenderer.drawLines(g, text, lineIndex, clipX, (clipY + 2)
					- (scrollOffset % (textRenderer.ascent + textRenderer.descent)),
					canvas.getWidth(), 1, scrollOffset
							/ (textRenderer.ascent + textRenderer.descent),
					visibleRows + 2);
			break;
		case 3:
		case 8:
			textRenderer.layoutAndDraw(g, text, clipX, clipY
					+ (textRenderer.descent >> 1), clipWidth, clipHeight, 17);
			break;
		case 10:
			switch (resultPage) {
			case 0:
				textRenderer.drawString(g, GameContext.langStrings[70],
						120, clipY, 17);
				textRenderer.drawString(g,
						GameContext.langStrings[71], clipX,
						clipY + (textRenderer.ascent + textRenderer.descent) * 3
								- scrollOffset, 20);
	
				textRenderer.drawString(g,
						GameContext.langStrings[72], clipX,
						clipY + (textRenderer.ascent + textRenderer.descent) * 4
								- scrollOffset, 20);
	
				textRenderer.drawString(g, GameContext.langStrings[73],
						clipX,
						clipY + (textRenderer.ascent + textRenderer.descent) * 5
								- scrollOffset, 20);
	
				textRenderer.drawString(g, GameContext.langStrings[74],
						clipX,
						clipY + (textRenderer.ascent + textRenderer.descent) * 6
								- scrollOffset, 20);
	
				int total = 0;
				for (int i = 0; i < 40; i++)
					total += Game.slotScores[i];
	
				textRenderer.drawString(g, "" + total, clipX + clipWidth, clipY
						+ (textRenderer.ascent + textRenderer.descent) * 3 - scrollOffset,
						24);
	
				total = 0;
				for (int i = 0; i < 40; i++)
					total += Game.comboCounts[i];
	
				textRenderer.drawString(g, "" + total, clipX + clipWidth,
						clipY + (textRenderer.ascent + textRenderer.descent) * 4
								- scrollOffset, 24);
	
				total = 0;
				for (int i = 0; i < 40; i++)
					total += Game.powerUpCounts[i];
	
				textRenderer.drawString(g, "" + total, clipX + clipWidth, clipY
						+ (textRenderer.ascent + textRenderer.descent) * 5 - scrollOffset,
						24);
	
				textRenderer.drawString(g, "" + Game.extraCounter, clipX
						+ clipWidth, clipY
						+ (textRenderer.ascent + textRenderer.descent) * 6 - scrollOffset,
						24);
	
				break;
	
			case 1:
				int tempY = clipY + (textRenderer.ascent + textRenderer.descent);
				int tempHeight = clipHeight
						- (textRenderer.ascent + textRenderer.descent);
				
				textRenderer.drawString(g,
						GameContext.langStrings[75],
						120, clipY, 17);
				g.setClip(clipX, tempY, clipWidth, tempHeight);
				for (int i = 0; i < 40; i++) {
					int tempY2 = tempY + i
							* (textRenderer.ascent + textRenderer.descent)
							+ (textRenderer.ascent + textRenderer.descent) - scrollOffset;
	
					if (tempY2 + textRenderer.ascent < tempY)
						continue;
	
					if (tempY2 > tempY + tempHeight)
						break;
					textRenderer.drawString(g, new StringBuffer()
							.append(GameContext.langStrings[43]).append(" ")
							.append(i + 1).append(":").toString(), clipX, tempY2,
							36);
					textRenderer.drawString(g, "" + Game.slotScores[i], clipX
							+ clipWidth, tempY2, 40);
	
				}
	
				break;
			case 2:
				textRenderer.drawString(g, GameContext.langStrings[246],
						120, clipY, 17);
	
				g.setClip(clipX, clipY + (textRenderer.ascent + textRenderer.descent),
						clipWidth, clipHeight
								- (textRenderer.ascent + textRenderer.descent));
	
				for (int i = 0; i < 40; i++) {
					int tempY2 = clipY + i
							* (textRenderer.ascent + textRenderer.descent)
							+ (textRenderer.ascent + textRenderer.descent) - scrollOffset;
					if (tempY2 + textRenderer.ascent < clipY)
						continue;
	
					if (tempY2 > clipY + clipHeight)
						break;
					textRenderer.drawString(g, new StringBuffer()
							.append(GameContext.langStrings[43]).append(" ")
							.append(i + 1).append(":").toString(), clipX, tempY2,
							20);
	
					textRenderer.drawString(g, "" + Game.highScores[i], clipX
							+ clipWidth, tempY2, 24);
				}
	
				break;
			}
			g.setClip(0, 0, 240, 300);
			if (resultPage > 0)
				GameContext.arrowSprite.paintFrame(g, 3, System.currentTimeMillis(), 30,
						clipY + 4, 0, true);
	
			if (resultPage < 2)
				GameContext.arrowSprite.paintFrame(g, 2, System.currentTimeMillis(), 210,
						clipY + 4, 0, true);
			break;
		case 11:
			textRenderer.drawTaggedLines(g, text, lineIndex, clipX, clipY
					- (scrollOffset % (textRenderer.ascent + textRenderer.descent)),
					clipWidth, 1, scrollOffset
							/ (textRenderer.ascent + textRenderer.descent),
					visibleRows + 2, 11);
			break;
		case 6:
			textRenderer.drawTaggedLines(g, text, lineIndex, clipX, clipY
					- (scrollOffset % (textRenderer.ascent + textRenderer.descent)),
					clipWidth, 1, scrollOffset
							/ (textRenderer.ascent + textRenderer.descent),
					visibleRows + 2, 6);
			break;
		default:
			break;
		}
		g.setClip(0, 0, 240, 300);

		switch (screenId) {
		case 3:
			g.drawRect(4, footerY, 231, 15);
			if (GameContext.keyInput.textBuffer.toString().length() > 0)
				textRenderer.layoutAndDraw(g, GameContext.keyInput.textBuffer
						.toString(), 4, footerY, clipWidth, clipHeight, 17);
			break;
		case 8:
			g.drawRect(4, footerY, 231, 15);
			drawMaskedText(g, GameContext.keyInput.textBuffer.toString());

			break;

		}
		if (scrollable) {
			g.setClip(0, 0, 240, 300);
			int th = (lineIndex.length - visibleRows)
					* (textRenderer.ascent + textRenderer.descent);
			if (screenId == 10)
				th = (pageLimit() - visibleRows)
						* (textRenderer.ascent + textRenderer.descent);
			if (scrollOffset + 2 < th)
				GameContext.arrowSprite.paintFrame(g, 0, System.currentTimeMillis(),
						120 - (GameContext.arrowSprite.getBoundsWidth(0) >> 1),
						bottomY, 0, true);

			if (scrollOffset - 2 >= 0)
				GameContext.arrowSprite.paintFrame(g, 1, System.currentTimeMillis(),
						120 - (GameContext.arrowSprite.getBoundsWidth(0) >> 1),
						innerY, 0, true);
		}
		if (screenId != 2 && screenId != 9) {
			g.setClip(0, 0, 240, 300);

			GameContext.drawSoftKeys(g, buttons);
		}

	}

	public static int open(int sid, int mode, char[] t, char[] c,
			TextRenderer renderer, GameContext cnv, int buttons) {

		GameContext.currentScreen = new GameScreen(sid, mode, t, c, renderer, cnv,
				buttons);

		GameContext.currentScreen.run();
		int result = 0;
		if (GameContext.currentScreen != null) {
			result = GameContext.currentScreen.cursor;
		}
		GameContext.currentScreen = null;
		System.gc();

		return result;
	}

	private void update() {
		if (scrollable) {
			if (pendingKey == 1)
				scrollUp(2);
			else if (pendingKey == 2)
				scrollDown(2);
		}
		switch (screenId) {
		case 3:
		case 8:
			if (GameContext.keyInput.textBuffer.length() == 0)
				this.buttons = 4;
			else if (GameContext.keyInput.textBuffer.length() < maxNameLength)
				this.buttons = 8;
			else if (GameContext.keyInput.textBuffer.length() >= maxNameLength)
				this.buttons = 9;
			break;
		}
	}

	private void pollInput() {

		if (GameContext.keyInput == null) {
			return;
		}

		while (GameContext.keyInput.hasPending) {
			pendingKey = -1;
			char key = GameContext.keyInput.nextChar();
			switch (GameContext.keyInput.mode) {
			case 0:
				switch (key) {
				case '\0':
				case '\u0002':
				case '5':
					switch (screenId) {
					case 0:
						if ((buttons & 1) == 1)
							running = false;
						break;
					case 1:
						cursor = 1;
						running = false;
						break;
					case 3:
					case 8:
						cursor = 1;
						running = false;
						break;
					}
					break;
				case '\u0001':
					switch (screenId) {
					case 0:
					case 4:
					case 5:
					case 6:
					case 10:
					case 11:
						if ((buttons & 4) == 4) {
							running = false;
							GameContext.currentScreen = previous;
						}
						break;
					case 1:
						cursor = 2;
						running = false;
						break;
					case 3:
					case 8:
						deleteLast();
						break;
					case 7:
						if ((buttons & 4) == 4) {
							running = false;
							GameContext.currentScreen = previous;
						}
						break;
					}
					break;
				case '\u0003':
				case '4':
					if (screenId == 10 && resultPage > 0) {
						resultPage--;
						scrollOffset = 0;
						scrollable = pageScrolls[resultPage];
					}
					break;
				case '\u0004':
				case '6':
					if (screenId == 10 && resultPage < 2) {
						resultPage++;
						scrollOffset = 0;
						scrollable = pageScrolls[resultPage];
					}
					break;
				case '\u0005':
				case '2':
					if (scrollable) {
						pendingKey = 1;
						scrollUp(2);
					}
					break;
				case '\u0006':
				case '8':
					if (scrollable) {
						pendingKey = 2;
						scrollDown(2);
					}
					break;
				case '\t':
					if (screenId == 8 || screenId == 3)
						deleteLast();
					break;
				}
				break;
			case 1:
				pendingKey = -1;
				break;
			}
		}

		// reset all input modes and variables
		GameContext.keyInput.mode = -100;
	}

	// removes the last typed character, or closes the screen when nothing is left
	private void deleteLast() {
		if (GameContext.keyInput.textBuffer.length() > 0)
			GameContext.keyInput.textBuffer
					.deleteCharAt(GameContext.keyInput.textBuffer.length() - 1);
		else
			running = false;

	}

	// number of rows on the current score page
	private static int pageLimit() {
		switch (resultPage) {
		case 0:
			return 4;
		case 1:
			return 40;
		case 2:
			return 40;
		default:
			return 0;
		}
	}

	private void scrollDown(int val) {
		if (screenId == 10) {
			int limit = pageLimit();

			if (limit > visibleRows) {
				scrollOffset += val;
				if (scrollOffset >= (limit - visibleRows)
						* (textRenderer.ascent + textRenderer.descent))
					scrollOffset = (limit - visibleRows)
							* (textRenderer.ascent + textRenderer.descent);
			}
		} else {
			scrollOffset += val;
			if (scrollOffset >= (lineIndex.length - visibleRows)
					* (textRenderer.ascent + textRenderer.descent))
				scrollOffset = (lineIndex.length - visibleRows)
						* (textRenderer.ascent + textRenderer.descent);

		}
	}

	private void scrollUp(int val) {
		if (screenId == 10) {
			int limit = 0;
			switch (resultPage) {
			case 0:
				limit = 4;
				break;
			case 1:
				limit = 40;
				break;
			case 2:
				limit = 40;
				break;
			}
			if (limit > visibleRows) {
				scrollOffset -= val;
				if (scrollOffset < 0)
					scrollOffset = 0;
			}
		} else {
			scrollOffset -= val;
			if (scrollOffset < 0)
				scrollOffset = 0;

		}
	}

	// shows the last typed character for a while and masks the others with '*'
	private void drawMaskedText(Graphics g, String entName) {

		int len = typed.length();
		int nlen = entName.length();

		if (nlen < len) {
			if (typed.length() > 0)
				typed.deleteCharAt(len - 1);
		} else if (len + 1 == nlen) {

			if (typed.length() > 0) {
				typed.deleteCharAt(len - 1);
				typed.insert(len - 1, '*');
			}
			typed.append(entName.charAt(nlen - 1));
			hideTimer = 50000;

		} else {

			boolean hide = hideTimer < 0;
			if (hide) {
				if (typed.length() > 0) {
					typed.deleteCharAt(len - 1);
					typed.insert(len - 1, '*');
				}
				hideTimer = 50000;
			} else if (typed.length() > 0 && typed.charAt(len - 1) != '*') {
				if (typed.charAt(len - 1) != entName.charAt(nlen - 1)) {
					typed.deleteCharAt(len - 1);
					typed.insert(len - 1, entName.charAt(nlen - 1));
					hideTimer = 50000;
				} else
					hideTimer -= 1000;
			}
		}
		if (typed.length() > 0)
			textRenderer.layoutAndDraw(g, typed.toString(), 4, footerY,
					clipWidth, clipHeight, 17);

	}

	private void run() {
		GameContext.keyInput.clearBuffer();
		GameContext.lastFrameTime = System.currentTimeMillis();
		GameContext.frameRemainder = 0;
		running = true;
		while (running && GameContext.running) {
			GameContext.frameDirty = false;
			GameContext.frameRemainder += GameContext.elapsedFrameTime();
			// fixed 30 ms update steps
			while (GameContext.frameRemainder > 30 && running) {
				GameContext.frameDirty = true;
				update();
				GameContext.frameRemainder -= 30;
			}
			if (GameContext.frameDirty) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			pollInput();

		}
		GameContext.keyInput.clearBuffer();
	}

}
