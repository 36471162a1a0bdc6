/*
 * The renderer the engine reports to: GameScreen implements it, and these are GameScreen's own
 * method names. The first group are services (resource headers, image banks, palettes, the
 * mini-map, quitting); the rest draw one screen each and are called by the engine's render().
 */
package app.game;

public interface Listener {

    /** Big-endian int of a 4-byte resource header. */
    int readInt(byte[] bytes);

    /** Ends the game loop; the MIDlet exits. */
    void stop();

    void loadImageSet(int bank);

    void clearImage(int bank);

    void collectGarbage();

    /** Recolours the hero for a weapon code 0..8 and a horse code 0..8 (-1 none). */
    void setPalette(int weapon, int horse);

    void loadMapImage(int stage);

    void noOpDraw(int value);

    void drawStartupLogos();

    void drawSoundPrompt();

    void drawTitleImage();

    void drawDataLoading();

    void drawPressKeyHint();

    void clearScreen();

    void fillBackground(int color);

    void drawMainMenu();

    void drawResetConfirm();

    void drawSettings();

    void drawHelp();

    void drawAbout();

    void drawKeyReturn();

    void drawTaskMenu();

    void drawMainInfo();

    void drawCampaign();

    void drawFollowSelect();

    void drawBattleStart();

    void drawRanking();

    void drawVictoryScreen();

    void drawPauseMenu();

    void drawSelectBar();

    void drawWorldMap();

    void drawActiveHint();

    void drawSingleGeneral();

    void drawStageEvaluation();

    void drawEquipReplace();

    void drawGameCleared();

    void drawBattleField();

    void drawRecords();

    void drawStoryDialog();

    void drawControlsHelp();

    void drawLoadProgress();

    void drawTaskResult();

    void drawGainItems();

    void drawSmsText();

    void drawSmsStatus();

    void updateTransition();
}
