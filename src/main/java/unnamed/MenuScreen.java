/*
 * Runs the game's front end as a small state machine: handleKey moves the static currentState on
 * key codes, and paint draws the matching page once per frame and advances the timed animations.
 * There are branches for the splash screen, the main menu, the intro story, help, about and
 * more-games pages. The menu has seven items or six, depending on GameHelper.duanDaiOpen and
 * GameHelper.headerBytes[0]. Starting or resuming play is not done here; it sets
 * GameScreen.screenState, GameScreen.loading and related flags for the outer screen to act on.
 * Images load once in the constructor and are dropped by release, after which paint must not be
 * called.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {

    private Image backgroundImage; // 菜单背景图
    private Image arrowImage; // 选择箭头图标
    private Image selectImage; // 选择框图标
    private Image newGameImage; // 新游戏图标
    private Image loadGameImage; // 载入游戏图标
    private Image soundImage; // 声音开关图标
    private Image aboutImage; // 关于图标
    private Image helpImage; // 帮助图标
    private Image quitImage; // 退出游戏图标
    /**
     * The cell layout in paint handles only indices 0 to 3, so this array must keep exactly four
     * frames.
     */
    private Image[] storyImages = new Image[4]; // 片头动画图片数组
    public Image moreGamesImage; // 更多游戏图标

    /**
     * These codes are plain static bytes. currentState is static too, so every MenuScreen instance
     * shares it, and its value outlives release and re-creation.
     */
    public static byte STATE_MENU = 0; // 状态：主菜单
    public static byte STATE_SPLASH = 1; // 状态：游戏开场画面
    public static byte STATE_STORY = 2; // 状态：片头动画
    public static byte STATE_BLANK = 3; // 状态：空白过渡
    public static byte STATE_HELP = 4; // 状态：帮助页面
    public static byte STATE_ABOUT = 5; // 状态：关于页面
    public static byte STATE_MORE_GAMES = 7; // 状态：更多游戏页面

    /**
     * Starting in STATE_SPLASH means FIRE, 5 or the left soft key, or beamProgress reaching 255 in
     * paint, is needed before the menu appears.
     */
    public static byte currentState = MenuScreen.STATE_SPLASH; // 当前界面状态
    /**
     * In the seven-item menu this ranges from 0 to 6, otherwise from 0 to 5. handleKey wraps it at
     * both ends, and paint picks the icon by the same index.
     */
    private byte selectedItem = 0; // 当前选中的菜单项索引
    /**
     * paint raises this every frame and wraps it after 5, so the menu arrows swing outward by 0 to
     * 5 pixels in a six-frame cycle.
     */
    private byte animTick = 0; // 箭头摆动动画计时器
    /**
     * Public and compared against 255 in paint; outside the splash screen paint lowers it in steps
     * of 32, down to a floor of 2.
     */
    public short beamProgress = 2; // 开场光束进度
    /**
     * Grows by 20 per frame while no dialog is shown; past 850 it resets and the next story frame
     * begins.
     */
    private short slideTimer = 0; // 片头动画滑动计时器
    /**
     * Story frames with a lower index are drawn in full, and the frame equal to it is the one
     * being revealed.
     */
    private byte slideIndex = 0; // 当前展示的片头图片索引

    // 文本面板相关
    private RichText textPanel = new RichText(null, 0, 0);
    /**
     * Set when the intro starts and a save exists. While it is true the slide timer is frozen and
     * keys page or close the dialog text.
     */
    private boolean dialogShown = false; // 是否显示对话框

    // 构造方法：加载所有菜单资源并初始化文本面板
    public MenuScreen() {
        // All loads share one try block, so a failure leaves that image and every later one null
        // and skips setColorTable.
        try {
            backgroundImage = Image.createImage("/im/m_menu.png");
            arrowImage = Image.createImage("/im/m_jian.png");
            selectImage = Image.createImage("/im/m_select.png");
            newGameImage = Image.createImage("/im/m_new.png");
            loadGameImage = Image.createImage("/im/m_load.png");
            soundImage = Image.createImage("/im/m_sound.png");
            aboutImage = Image.createImage("/im/m_about.png");
            helpImage = Image.createImage("/im/m_help.png");
            quitImage = Image.createImage("/im/m_quit.png");
            // 初始化片头动画图片
            storyImages[0] = Image.createImage("/im/s_1.png");
            storyImages[1] = Image.createImage("/im/s_2.png");
            storyImages[2] = Image.createImage("/im/s_3.png");
            storyImages[3] = Image.createImage("/im/s_4.png");
            moreGamesImage = Image.createImage("/im/gd.png");
            // Gives RichText the colors that textPanel's markup draws with.
            RichText.setColorTable(new int[]{0xffffff, 0x000000});
        } catch (Exception ex) {
            // Errors are only printed, so a missing resource shows up later as a null image when
            // paint runs.
            System.out.println("Menu:" + ex.toString());
        }

        selectedItem = 0;
    }

    // 释放所有图片资源
    public final void release() {
        // Nulls every image, so paint would fail after this; textPanel is released before its
        // reference is dropped.
        storyImages = null;
        selectImage = null;
        backgroundImage = null;
        arrowImage = null;
        newGameImage = null;
        loadGameImage = null;
        soundImage = null;
        aboutImage = null;
        helpImage = null;
        quitImage = null;
        moreGamesImage = null;
        textPanel.release();
        textPanel = null;
    }

    // 按键事件处理，支持开场、帮助、关于、更多游戏等页面的交互
    public final void handleKey(int keyCode, MIDACT midact) {
        // The splash, help, story-with-dialog and about branches use up the key and return. The
        // more-games branch does not return, so its key then runs through the general code below,
        // with whatever state that branch left.
        if (currentState == STATE_SPLASH) {
            // 跳转主菜单
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameHelper.leftKey) {
                currentState = STATE_MENU;
            }

            return;
        }
        if (currentState == STATE_HELP) {
            // 帮助页翻页或返回
            if (!GameHelper.handlePageKey(keyCode)) {
                currentState = STATE_MENU;
            }

            return;
        }

        // With the dialog open, confirming closes only the dialog and lets the slides start, the
        // right key skips to the menu, and other keys page the text.
        if (currentState == STATE_STORY && dialogShown) {
            // 片头对话框翻页或关闭
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameHelper.leftKey) {
                dialogShown = false;
            } else if (keyCode == GameHelper.rightKey) {
                dialogShown = false;
                currentState = STATE_MENU;
            } else {
                GameHelper.handlePageKey(keyCode);
            }

            return;
        }

        // Left and right page through textPanel, checking bounds first so paging never runs past
        // the first or last page.
        if (currentState == STATE_ABOUT) {
            // 关于页翻页或返回
            if (keyCode == GameHelper.rightKey) {
                currentState = STATE_MENU;
            } else if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
                if (textPanel.hasPreviousPage()) {
                    textPanel.previousPage();
                }
            } else if ((keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) && textPanel.hasNextPage()) {
                textPanel.nextPage();
            }

            return;
        }
        if (currentState == STATE_MORE_GAMES) {
            // 更多游戏页面的特殊处理
            if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameHelper.leftKey) {
                // The game loop is stopped before startupStrings[0] is handed to launchUrl.
                GameScreen.running = false;
                midact.launchUrl(GameHelper.startupStrings[0]);
            } else if (keyCode == GameHelper.rightKey) {
                currentState = STATE_MENU;
            }
        }

        // 菜单左右移动
        if (keyCode == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
            // This is the seven-item ring, so LEFT on item 0 wraps to 6. The six-item ring below
            // wraps to 5.
            if (GameHelper.duanDaiOpen == 1 && GameHelper.headerBytes[0] == 0) {
                if (currentState == STATE_MENU && selectedItem > 0) {
                    selectedItem--;
                } else if (currentState == STATE_MENU && selectedItem <= 0) {
                    selectedItem = 6;
                }
            } else {
                if (currentState == STATE_MENU && selectedItem > 0) {
                    selectedItem--;
                } else if (currentState == STATE_MENU && selectedItem <= 0) {
                    selectedItem = 5;
                }
            }
        } else if (keyCode == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
            // RIGHT mirrors LEFT: in the seven-item ring item 6 wraps to 0, and in the six-item
            // ring item 5 wraps to 0.
            if (GameHelper.duanDaiOpen == 1 && GameHelper.headerBytes[0] == 0) {
                if (currentState == STATE_MENU && selectedItem < 6) {
                    selectedItem++;
                } else if (currentState == STATE_MENU && selectedItem >= 6) {
                    selectedItem = 0;
                }
            } else {
                if (currentState == STATE_MENU && selectedItem < 5) {
                    selectedItem++;
                } else if (currentState == STATE_MENU && selectedItem >= 5) {
                    selectedItem = 0;
                }
            }

            // 处理菜单选择、返回、确认等操作
        } else if (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == GameHelper.leftKey) {
            // Reached in the story only without a dialog, since the dialog case returned above. It
            // skips the rest of the intro with the same flags the slide sequence sets when it
            // ends.
            if (currentState == STATE_STORY) {
                // 开始游戏
                GameScreen.screenState = 1;
                GameHelper.musicVariant = "jx";
                GameScreen.loading = true;
            } else if (currentState == STATE_MENU) {
                if (GameHelper.duanDaiOpen == 1 && GameHelper.headerBytes[0] == 0) {
                    if (selectedItem == 0) {
                        currentState = STATE_STORY;
                        // 跳转到片头动画
                        byte[] record = GameScreen.saveGame.getArchiveRecordByte((byte) 0, (short) 1);

                        // A first byte of -1 in the record is treated as no save; the intro then
                        // plays without first showing the dialog.
                        if (record[0] == -1) {
                            dialogShown = false;
                            // 未存档时不弹窗
                        } else {
                            if (GameHelper.duanDaiOpen == 1) {
                                // The text area sits inside the 128x119 dialog that paint centers.
                                // With a 176x208 canvas, for example, the box is at (24,44) and
                                // the text at (46,61), in an 85x85 area.
                                GameHelper.initTextLayout(GameHelper.configValues[18].length(), (GameHelper.canvasWidth - 128) / 2 + 22, (GameHelper.canvasHeight - 119) / 2 + 17, 85, 85);
                            } else {
                                GameHelper.initTextLayout(GameHelper.configValues[17].length(), (GameHelper.canvasWidth - 128) / 2 + 22, (GameHelper.canvasHeight - 119) / 2 + 17, 85, 85);
                            }

                            dialogShown = true;
                        }
                    } else if (selectedItem == 1) {
                        // 继续游戏
                        byte[] record = GameScreen.saveGame.getArchiveRecordByte((byte) 0, (short) 1);

                        // No save means confirm does nothing, and the menu stays as it is.
                        if (record[0] == -1) {
                            return;
                        }

                        // Resuming uses the "gmenu" music variant and resumeSave, where a new game
                        // uses "jx".
                        GameHelper.musicVariant = "gmenu";
                        GameScreen.resumeSave = true;
                        GameScreen.loading = true;
                        GameScreen.screenState = 1;
                    } else if (selectedItem == 2) {
                        currentState = STATE_MORE_GAMES;
                        // The #r tokens are RichText markup. setContent lays the text out with a
                        // 10-pixel side margin, starting 30 pixels down.
                        String text = "更多游戏请登录 #r" + GameHelper.startupStrings[1];
                        textPanel.setContent(text, 10, 30, GameHelper.canvasWidth - 20, GameHelper.canvasHeight - 60, false, 0);
                    } else if (selectedItem == 3) {
                        // 跳转到帮助页面
                        currentState = STATE_HELP;
                        // The help layout is sized from configValues[0], the same string paint
                        // draws on the help page, inside a box inset 20 pixels from the top and
                        // sides.
                        GameHelper.initTextLayout(GameHelper.configValues[0].length(), 20, 20, GameHelper.canvasWidth - 40, GameHelper.canvasHeight - 50);
                    } else if (selectedItem == 4) {
                        currentState = STATE_ABOUT;
                        String text = "代理发行: #r" + GameHelper.startupStrings[2] + " #r" + "内容提供：#r青木游戏工作室";
                        // When headerBytes[1] is 0, an extra segment with startupStrings[3] is
                        // appended.
                        if (GameHelper.headerBytes[1] == 0){
                            text += "#r客服电话： #r" + GameHelper.startupStrings[3];
                        }
                        textPanel.setContent(text, 10, 30, GameHelper.canvasWidth - 20, GameHelper.canvasHeight - 60, false, 0);
                    } else if (selectedItem == 5) {
                        // 切换音乐开关
                        if (GameHelper.musicEnabled) {
                            GameHelper.musicEnabled = false;
                            GameHelper.stopMusic();
                        } else {
                            GameHelper.musicEnabled = true;
                        }

                        // playMusic runs after either toggle. When turning off, stopMusic has
                        // already run first.
                        GameHelper.playMusic();
                    } else if (selectedItem == 6) {
                        // 退出游戏
                        GameScreen.running = false;
                        // Music stops and the game loop is cleared before the application exits.
                        GameHelper.stopMusic();
                        midact.exitApp();
                    }
                } else {
                    // The six-item menu has no more-games entry, so help, about, sound and quit
                    // sit one index lower than in the seven-item menu.
                    if (selectedItem == 0) {
                        currentState = STATE_STORY;
                        // 跳转到片头动画
                        byte[] record = GameScreen.saveGame.getArchiveRecordByte((byte) 0, (short) 1);

                        if (record[0] == -1) {
                            dialogShown = false;
                            // 未存档时不弹窗
                        } else {
                            if (GameHelper.duanDaiOpen == 1) {
                                GameHelper.initTextLayout(GameHelper.configValues[18].length(), (GameHelper.canvasWidth - 128) / 2 + 22, (GameHelper.canvasHeight - 119) / 2 + 17, 85, 85);
                            } else {
                                GameHelper.initTextLayout(GameHelper.configValues[17].length(), (GameHelper.canvasWidth - 128) / 2 + 22, (GameHelper.canvasHeight - 119) / 2 + 17, 85, 85);
                            }

                            dialogShown = true;
                        }
                    } else if (selectedItem == 1) {
                        // 继续游戏
                        byte[] record = GameScreen.saveGame.getArchiveRecordByte((byte) 0, (short) 1);

                        if (record[0] == -1) {
                            return;
                        }

                        GameHelper.musicVariant = "gmenu";
                        GameScreen.resumeSave = true;
                        GameScreen.loading = true;
                        GameScreen.screenState = 1;
                    } else if (selectedItem == 2) {
                        // 跳转到帮助页面
                        currentState = STATE_HELP;
                        GameHelper.initTextLayout(GameHelper.configValues[0].length(), 20, 20, GameHelper.canvasWidth - 40, GameHelper.canvasHeight - 50);
                    } else if (selectedItem == 3) {
                        currentState = STATE_ABOUT;
                        // The about text here depends on duanDaiOpen: the same markup as the
                        // seven-item menu when it is 1, otherwise configValues 19 to 24 joined
                        // with #r.
                        if (GameHelper.duanDaiOpen == 1) {
                            String text = "代理发行: #r" + GameHelper.startupStrings[2] + " #r" + "内容提供：#r青木游戏工作室";
                            if (GameHelper.headerBytes[1] == 0){
                                text += "#r客服电话： #r" + GameHelper.startupStrings[3];
                            }
                            textPanel.setContent(text, 10, 30, GameHelper.canvasWidth - 20, GameHelper.canvasHeight - 60, false, 0);
                        } else {
                            String text = GameHelper.configValues[19] + " #r" + GameHelper.configValues[20] + " #r" + GameHelper.configValues[21] + " #r" + GameHelper.configValues[22] + " #r" + GameHelper.configValues[23] + " #r" + GameHelper.configValues[24];
                            textPanel.setContent(text, 10, 30, GameHelper.canvasWidth - 20, GameHelper.canvasHeight - 60, false, 0);
                        }
                    } else if (selectedItem == 4) {
                        // 切换音乐开关
                        if (GameHelper.musicEnabled) {
                            GameHelper.musicEnabled = false;
                            GameHelper.stopMusic();
                        } else {
                            GameHelper.musicEnabled = true;
                        }

                        GameHelper.playMusic();
                    } else if (selectedItem == 5) {
                        // 退出游戏
                        GameScreen.running = false;
                        GameHelper.stopMusic();
                        midact.exitApp();
                    }
                }
            }
        } else if (keyCode == GameHelper.rightKey) {
            // 返回主菜单
            if (currentState == STATE_HELP) {
                currentState = STATE_MENU;
            } else if (currentState == STATE_ABOUT) {
                currentState = STATE_MENU;
            }
        }
    }

    // 主要绘制方法，根据当前界面状态绘制不同页面
    public final void paint(Graphics graphics) {
        // These hold the current story cell's frame rectangle, set by the switch below for each
        // frame index.
        int cellX = 0; // 当前应绘制的图片的X坐标
        int cellY = 0; // 当前应绘制的图片的Y坐标
        int cellW = 0; // 当前应绘制的图片的宽度
        int cellH = 0; // 当前应绘制的图片的高度
        // The tick is raised before any drawing, so every state shares one arrow-swing cycle.
        animTick++;

        if (animTick > 5) {
            animTick = 0;
        }
        if (currentState == STATE_SPLASH) {
            // 绘制开场背景和色块
            graphics.drawImage(backgroundImage, 0, 0, 0);
            // The splash screen is the menu background with a full-width band drawn over it, 165
            // pixels tall and starting 35 pixels down.
            graphics.setColor(14325529);
            graphics.fillRect(0, 35, GameHelper.canvasWidth, 165);
        } else if (currentState == STATE_MENU) {
            // The six-item layout is drawn when duanDaiOpen is 0 or headerBytes[0] is 1; otherwise
            // the seven-item layout below is drawn, with the more-games icon at index 2.
            if (GameHelper.duanDaiOpen == 0 || GameHelper.headerBytes[0] == 1) {
                // 绘制主菜单背景和选项
                graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.drawImage(selectImage, 30, 150, 0);
                // For an arrow 10 pixels wide, the left arrow's x runs from 15 down to 10 as
                // animTick grows; the right copy moves outward from the select box by the same
                // amount.
                graphics.drawImage(arrowImage, 30 - arrowImage.getWidth() - 5 - animTick, 156, 0);
                GameHelper.drawRotatedImage(arrowImage, graphics, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 30 + selectImage.getWidth() + 5 + animTick, 156, 0);

                // 根据当前选中项绘制不同图标
                if (selectedItem == 0) {
                    graphics.drawImage(newGameImage, 65, 158, 0);
                } else if (selectedItem == 1) {
                    graphics.drawImage(loadGameImage, 60, 158, 0);
                } else if (selectedItem == 2) {
                    graphics.drawImage(helpImage, 71, 158, 0);
                } else if (selectedItem == 3) {
                    graphics.drawImage(aboutImage, 71, 158, 0);
                } else if (selectedItem == 4) {
                    // 绘制音乐开关状态
                    graphics.setClip(65, 158, 30, 30);
                    graphics.drawImage(soundImage, 65, 158, 0);
                    // The icon is a strip used through two clip windows. The first shows its 30
                    // leftmost columns. The second, 15 pixels wide at x 95, shows columns 30 to 44
                    // when the image is drawn at 65, or columns 45 to 59 when it is drawn at 50.
                    graphics.setClip(95, 158, 15, 30);

                    if (GameHelper.musicEnabled) {
                        graphics.drawImage(soundImage, 65, 158, 0);
                    } else {
                        graphics.drawImage(soundImage, 50, 158, 0);
                    }
                } else if (selectedItem == 5) {
                    graphics.drawImage(quitImage, 71, 158, 0);
                }
            } else {
                // 绘制主菜单背景和选项
                graphics.drawImage(backgroundImage, 0, 0, 0);
                graphics.drawImage(selectImage, 30, 150, 0);
                graphics.drawImage(arrowImage, 30 - arrowImage.getWidth() - 5 - animTick, 156, 0);
                GameHelper.drawRotatedImage(arrowImage, graphics, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(), 2, 30 + selectImage.getWidth() + 5 + animTick, 156, 0);

                // 根据当前选中项绘制不同图标
                if (selectedItem == 0) {
                    graphics.drawImage(newGameImage, 65, 158, 0);
                } else if (selectedItem == 1) {
                    graphics.drawImage(loadGameImage, 61, 158, 0);
                } else if (selectedItem == 2) {
                    graphics.drawImage(moreGamesImage, 62, 159, 0);
                } else if (selectedItem == 3) {
                    graphics.drawImage(helpImage, 71, 158, 0);
                } else if (selectedItem == 4) {
                    graphics.drawImage(aboutImage, 71, 158, 0);
                } else if (selectedItem == 5) {
                    // 绘制音乐开关状态
                    graphics.setClip(65, 158, 30, 30);
                    graphics.drawImage(soundImage, 65, 158, 0);
                    // Same two-window sound icon as in the six-item layout, here at index 5.
                    graphics.setClip(95, 158, 15, 30);

                    if (GameHelper.musicEnabled) {
                        graphics.drawImage(soundImage, 65, 158, 0);
                    } else {
                        graphics.drawImage(soundImage, 50, 158, 0);
                    }
                } else if (selectedItem == 6) {
                    graphics.drawImage(quitImage, 71, 158, 0);
                }
            }
        } else if (currentState == STATE_STORY) {
            // 绘制片头动画背景
            graphics.setColor(14586896);
            // The story page is filled with the same color as each frame's inside, so only the
            // black frame borders stand out.
            graphics.fillRect(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);

            // 对话框未显示时推进动画计时
            if (!dialogShown) {
                // With no dialog, the timer reaches 860 on the 43rd frame, which passes 850 and
                // starts the next story frame.
                slideTimer += 20;
            }

            if (slideTimer > 850) {
                slideTimer = 0;
                slideIndex++;
                // When the last frame's timer runs out, the game is started with the same flags as
                // skipping the intro with confirm.
                if (slideIndex > storyImages.length - 1) {
                    // 全部图片展示完毕后开始游戏
                    GameHelper.musicVariant = "jx";
                    GameScreen.screenState = 1;
                    GameScreen.loading = true;
                }
            }

            // 绘制片头动画图片和边框
            for (int i = 0; i < storyImages.length; i++) {// 绘制黑色外边框
                // For 60x40 frames, cell 0 is 66x46 at (0,0), cell 1 starts at x 67, cell 2 at y
                // 48, and cell 3 at y 40 plus cell 2's image height plus 16, leaving a 2-pixel gap
                // under cell 2.
                switch (i) {
                    case 0:
                        cellX = 0;
                        cellY = 0;
                        cellW = storyImages[0].getWidth() + 6;
                        cellH = storyImages[0].getHeight() + 6;
                        break;
                    case 1:
                        cellX = storyImages[0].getWidth() + 6 + 1;
                        cellY = 0;
                        cellW = storyImages[1].getWidth() + 6;
                        cellH = storyImages[1].getHeight() + 6;
                        break;
                    case 2:
                        cellX = 0;
                        cellY = storyImages[0].getHeight() + 8;
                        cellW = storyImages[2].getWidth() + 6;
                        cellH = storyImages[2].getHeight() + 6;
                        break;
                    case 3:
                        cellX = 0;
                        cellY = storyImages[0].getHeight() + storyImages[2].getHeight() + 16;
                        cellW = storyImages[3].getWidth() + 6;
                        cellH = storyImages[3].getHeight() + 6;
                        break;
                }

                graphics.setColor(0x0, 0x0, 0x0);
                graphics.fillRect(cellX, cellY, cellW, cellH);

                // 用背景色填充边框内部
                graphics.setColor(14586896);
                // Filling 2 pixels in leaves a 2-pixel black border. The image is then drawn 3
                // pixels in, leaving 1 pixel of background around it.
                graphics.fillRect(cellX + 2, cellY + 2, cellW - 4, cellH - 4);

                if (i < slideIndex) {
                    // 已经滑过的图片直接显示
                    graphics.drawImage(storyImages[i], cellX + 3, cellY + 3, 0);
                } else if (i == slideIndex) {
                    // 当前滑动的图片
                    short pos = slideTimer;
                    // The current frame appears only once the timer passes 250, for example on the
                    // 13th frame at 260, and stays until the timer resets.
                    if (pos < 2) {
                        pos = 2;
                    } else if (pos > 250) {
                        pos = 253;
                    }
                    if (pos > 250) {
                        graphics.drawImage(storyImages[i], cellX + 3, cellY + 3, 0);
                    }
                }
            }

            // Without a dialog the bullet icons use mode 1; with the dialog open they use mode 0.
            if (!dialogShown) {
                GameHelper.drawBulletIcons(graphics, 1);
            } else {
                // 显示对话框背景
                int boxX = (GameHelper.canvasWidth - 128) / 2;
                int boxY = (GameHelper.canvasHeight - 119) / 2;

                // Six nested fills, inset by 3, 9, 10, 12 and 13 pixels, build the dialog's
                // layered frame. The text laid out in handleKey sits at insets 22 and 17, inside
                // the innermost 102x93 area.
                graphics.setColor(0x2e160e);
                graphics.fillRect(boxX, boxY, 128, 119);

                graphics.setColor(0xebce84);
                graphics.fillRect(boxX + 3, boxY + 3, 122, 113);

                graphics.setColor(0xb7722f);
                graphics.fillRect(boxX + 9, boxY + 9, 110, 101);

                graphics.setColor(0x744c21);
                graphics.fillRect(boxX + 10, boxY + 10, 108, 99);

                graphics.setColor(0x2e160e);
                graphics.fillRect(boxX + 12, boxY + 12, 104, 95);

                graphics.setColor(0xe3af58);
                graphics.fillRect(boxX + 13, boxY + 13, 102, 93);

                // The string drawn matches the one handleKey measured with initTextLayout under
                // the same duanDaiOpen test.
                if (GameHelper.duanDaiOpen == 1) {
                    GameHelper.drawPagedText(graphics, GameHelper.configValues[18], 0);
                } else {
                    GameHelper.drawPagedText(graphics, GameHelper.configValues[17], 0);
                }
                GameHelper.drawBulletIcons(graphics, 0);
            }
        } else if (currentState == STATE_BLANK) {
            // 状态：空白过渡，暂无内容
        } else if (currentState == STATE_HELP) {
            // 绘制帮助页面
            com.action.BackgroundRenderer.drawBackground(graphics);

            // Draws configValues[0] with the paging state that initTextLayout set up when the help
            // page opened.
            GameHelper.drawPagedText(graphics, GameHelper.configValues[0], 0);
            GameHelper.drawBulletIcons(graphics, 0);
        } else if (currentState == STATE_ABOUT) {
            com.action.BackgroundRenderer.drawBackground(graphics);
            // The about page sets the clip to the full canvas before painting the panel; the
            // more-games branch paints the same panel without this step.
            graphics.setClip(0, 0, GameHelper.canvasWidth, GameHelper.canvasHeight);
            textPanel.paint(graphics, 0x00ffffff);
            GameHelper.drawBulletIcons(graphics, 2);
        } else if (currentState == STATE_MORE_GAMES) {
            // 绘制更多游戏页面
            com.action.BackgroundRenderer.drawBackground(graphics);
            textPanel.paint(graphics, 0x00ffffff);
            GameHelper.drawBulletIcons(graphics, 0);
        }

        // 非开场画面时光束进度递减至 2；开场画面下达到 255 时进入主菜单
        if (currentState != STATE_SPLASH) {
            // Outside the splash screen the value decays, for example 255, 223 and on to 31, then
            // -1, which is clamped to 2.
            if (beamProgress > 2) {
                beamProgress -= 32;
            }
            if (beamProgress < 2) {
                beamProgress = 2;
            }

            return;
        }
        // On the splash screen nothing changes until beamProgress reaches 255; then the menu is
        // entered with the same effect as a confirm key.
        if (beamProgress < 255) {
            return;
        }

        currentState = STATE_MENU;
    }
};
