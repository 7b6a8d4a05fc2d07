/*
 * Runs a full-screen tennis game on a Nokia MIDP handset, with the menus, match simulation,
 * drawing, sound and saved progress all held in one canvas. The constructor reads the record store
 * and selects the loading screen. startGameThread launches run(), which loads resources and then,
 * every frameDelay milliseconds, advances the state for the current screen, repaints and waits for
 * painting to finish. keyPressed and keyReleased run on the UI thread and set held-key flags,
 * cursors and screens that run() reads on its next frame; the serve states are guarded by the
 * canvas's lock. A rally flows from performShot, which aims a shot, decides its outcome and plans
 * a multi-segment ball path, through updateBallTrajectory, which moves the ball each frame, to
 * updateScore and the screen-5 branch of run(), which settle points, games and the match.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Nokia full-screen canvas, so the soft keys reach keyPressed as raw negative key codes rather
 * than as commands. Runnable supplies the frame loop in run(), which startGameThread starts on its
 * own thread.
 */
public class TennisCanvas extends FullCanvas implements Runnable {
    /**
     * Saved settings and progress are read before the first paint, and screen 0 makes paint draw
     * the loading bar. Images, sounds and help text are only loaded once startGameThread has
     * started run().
     */
    public TennisCanvas(Tennis2 tennis) {
        midlet = tennis;
        random = new Random();
        loadRecords();
        setScreen(0);
    }
    
    /**
     * The null check makes repeated calls start only one game thread. gameThread is never cleared,
     * so the loop keeps running for the life of the canvas.
     */
    public void startGameThread() {
        if(gameThread == null){
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    /**
     * Progress is written before the MIDlet is shut down. destroyApp(false) gives the MIDlet its
     * own cleanup, and notifyDestroyed then tells the platform that the MIDlet has finished.
     */
    private void exitGame() {
        saveRecords();
        midlet.destroyApp(false);
        midlet.notifyDestroyed();
    }
    
    /**
     * Nothing is resumed here. A match paused by hideNotify stays on the pause menu until the
     * player picks its first row, which returns to the match through setScreen(16).
     */
    public void showNotify() {
    }
    
    /**
     * The platform calls this when the canvas stops being visible, so sound and play both halt
     * while the game is hidden.
     */
    public void hideNotify() {
        pauseOnHide();
    }
    
    /**
     * Stops any tone first so that nothing keeps playing while hidden.
     */
    public void pauseOnHide() {
        if(currentSound != -1){
            stopSound();
        }
        // Screens 3 to 5 are the match intro, serve setup and rally. Switching to the pause menu
        // (15) stops run() from advancing them, and setScreen saves the match screen as prevScreen
        // so that resuming returns to it.
        if(screen >= 3 && screen <= 5){
            setScreen(15);       
        }
    }
    
    /**
     * Record layout, using RMS ids starting at 1: record 1 is the sound flag, record 2 the saved
     * points, records 3 to 8 the status of tournaments 0 to 5 (0 not yet available, 1 selectable,
     * 2 won). Each record is a 4-byte big-endian int.
     */
    public void loadRecords() {
        try {
            recordStore = RecordStore.openRecordStore("tennis",true);
            byte buffer[] = new byte[4];
            // Fewer than two records counts as a new store. Defaults are appended in order so they
            // receive ids 1 to 8. In this branch rankPoints keeps its default 0 and rankIndex its
            // initial 16, which is what updateRank gives for 0 points.
            if(recordStore.getNumRecords() < 2){
                soundEnabled = 1;
                writeInt(buffer,soundEnabled);
                recordStore.addRecord(buffer,0,buffer.length);
                points = 0;
                writeInt(buffer,points);
                recordStore.addRecord(buffer,0,buffer.length);
                for(int i = 0; i < 2; i++){
                    tournamentStatus[i] = 1;
                    writeInt(buffer,tournamentStatus[i]);
                    recordStore.addRecord(buffer,0,buffer.length);
                }
                for(int i = 2; i < 6; i++){
                    tournamentStatus[i] = 0;
                    writeInt(buffer,tournamentStatus[i]);
                    recordStore.addRecord(buffer,0,buffer.length);
                }
            }else{
                // For an existing store, the saved points become the working rankPoints and the
                // human's rank is recomputed from them before any match starts.
                soundEnabled = (byte)readInt(recordStore.getRecord(1));
                points = readInt(recordStore.getRecord(2));
                rankPoints = points;
                updateRank();
                for(int j = 0; j < 6; j++){
                    tournamentStatus[j] = (byte)readInt(recordStore.getRecord(3+j));
                }
            }
            // A RecordStoreException anywhere above is swallowed, so the game starts with whatever
            // fields were set before the failure.
            recordStore.closeRecordStore();
        } catch(RecordStoreException e) {
        }
    }
    /**
     * Overwrites records 1 to 8 in place with setRecord, so it depends on loadRecords having
     * created them. It writes points, not rankPoints, so rank gains made during a tournament only
     * persist once onMatchWon copies them into points after a final.
     */
    public void saveRecords() {
        try { 
            recordStore = RecordStore.openRecordStore("tennis",true);
            byte buffer[] = new byte[4];
            writeInt(buffer,soundEnabled); //1
            recordStore.setRecord(1,buffer,0,buffer.length);
            writeInt(buffer,points); //2
            recordStore.setRecord(2,buffer,0,buffer.length);
            // Tournament i goes to record 3 + i, matching the read loop in loadRecords.
            for(int i = 0; i < 6; i++){
                writeInt(buffer,tournamentStatus[i]); //3,4,5,6,7,8
                recordStore.setRecord(3+i,buffer,0,buffer.length);
            }
            recordStore.closeRecordStore();
        } catch(RecordStoreException e) {
        }
    }
    
    /**
     * Big-endian decode of the first four bytes. Masking each byte with 0xff stops Java's sign
     * extension, so bytes 00 00 01 2C give 300, and a byte 0x80 adds 128 rather than -128.
     */
    private int readInt(byte[] buffer) {
        return (buffer[0] & 0xff) << 24 | (buffer[1] & 0xff) << 16 | (buffer[2] & 0xff) << 8 | (buffer[3] & 0xff);
    }
    
    /**
     * Inverse of readInt, most significant byte first: 300 becomes 00 00 01 2C. Callers reuse one
     * buffer and hand it to the record store before the next writeInt overwrites it.
     */
    private void writeInt(byte[] buffer,int a) {
        buffer[0] = (byte)((a >> 24) & 0xFF);
        buffer[1] = (byte)((a >> 16) & 0xFF);
        buffer[2] = (byte)((a >> 8) & 0xFF);
        buffer[3] = (byte)((a >> 0) & 0xFF);
    }
    
    /**
     * Wraps the help text with the monospace font that drawHelpPage uses, to the screen width less
     * a 13-pixel margin. '&' forces a new line.
     */
    private void loadHelpText() {
        helpLines = wrapText(monoSmallFont,"In Andre Agassi BLUEFIN Tennis, you can test you skill with a tennis racket competing on two different typesof tracks and against players from around the world including the great worldwide star Andre Agassi.&[Main Menu]      &1. Play : Select to start or continue a game. Use keys 4 and 6 to select a tournament, the number of games, or to activate or deactivate Draw option.         &2. Instructions: Change pages by pressing key 4 (previus) or key 6 (next).        &3. Records: You can see data about your player and his career. &4. Options: Turn sound on or off by pressing the keys 4 or 6.&5. About: Information about the creators of the game.    &[Types of swings]&1. Service: When it's your turn to serve, use the navigation keys (see below) to move the tennis player. Next, press 7, 8 or 9 for the power bar to appear and use the same keys when the bar is at the desired level for the tennis player to serve. Control the direction of the swing by pressing key 7 (left), 8 (center) and 9 (right) just before hitting the ball.                      &2. Forehand swing: Use the navigation keys (see below) to place yourself in front of the ball and then press 7 (left), 8 (center) or 9 (right) to send the ball in the desired direction. If you mentain pressed keys 7 or 9, you will hit the ball with more power.           &3. Backhand swing: Use the navigation keys (see below) to place yourself in front of the ball. Next, press * (left), 0 (center) or # (right) to do a backhand swing in the desired direction. If you mentain pressed key * or #, you will make the ball have more impact. This type of shot serves to cushion the speed of the ball and leave it dead in the other players court.                             &4. Globe: Use the navigation keys (see below) to place yourself in front of the ball. Next press 1 (left globe) or 3 (right globe). You can't perform center globes. The orbit of the ball depends on the time you mentain pressure on the keys.                                                        &[Controls] &1. Go Up: up or 2.   &2. Down: down or 5. &3. Move left/right: 4 and 6. &4. Forehand swing: 7 (left), 8 (center) or 9 (right).         &5. Backhand swing: * (left), 0 (center), # (right).&6. Globe: 1 (left) or 3 (right). You can't perform center globes.                &7. Service: 7 (left), 8 (center) or 9 (right).      .  &[Other Options] &1. Save:When you have completed a tournament the game will be saved automatically&2. Continue: In the main menu, you can choose to either start a new game, or to continue an existing one. The second option is accesible only if the game has been saved before. Warning: Starting a new game will delete all previously saved data.                              &3. Pause: Press the right select key to pause the game.                ",screenWidth - 13 );
        helpLineCount = helpLines.length;
        // Eight lines fill a page, so maxHelpPage is the last zero-based page. For example, 20
        // lines give (20 - 1) / 8 = 2, so pages 0 to 2, and the help screen's left and right keys
        // wrap between page 0 and this one.
        maxHelpPage = (helpLineCount - 1) / 8;
    }
    
    /**
     * Loading runs here rather than in the constructor so that each stage can repaint the loading
     * bar. loadUiImages must come last because it ends by switching to the title screen.
     */
    public void run() {
        loadHelpText();
        loadSounds();
        loadPlayerImages();
        loadOpponentImages();
        loadUiImages();
        // Fixed-delay loop: each pass sleeps frameDelay (60 ms) and then does its work, so a frame
        // lasts 60 ms plus the update and paint time, at most about 16 frames per second.
        while (true) {
            try {
                Thread.sleep(frameDelay);
            } catch (InterruptedException interruptedexception) {}
            // Only screens with time-driven state are advanced here. Menus and static screens
            // change only through keyPressed, and every screen is repainted at the end of each
            // pass.
            switch (screen) {
                default:
                    break;
                // Match intro lasts 20 frames (about 1.2 s) before serve setup. A key press on
                // screen 3 sets stateTimer to 20, which skips the intro on the next frame.
                case 3:
                    if(stateTimer >= 20){
                        stateTimer = 0;
                        setServeStates(4);
                        setScreen(4);
                    }else{
                        stateTimer++;
                    }
                    break;
                // Serve setup. The action states used here are 0 and 1 (stepping sideways toward
                // smaller or larger x), 2 (standing ready), 3 (power bar running) and 5 (waiting
                // to receive). The human's moves come from held keys; the opponent walks to
                // opponentTargetPos and then serves on its own.
                case 4:
                    // keyPressed serves on the UI thread, so each frame of the serve holds the
                    // canvas's lock.
                    synchronized(this){
                        for(int playerIndex = 0; playerIndex < 2; playerIndex++){
                            switch(actionState[playerIndex]){
                                default: 
                                    break;
                                // Stepping toward smaller x. The human moves 1000 /
                                // actionDurations[0][0] = 250 hundredths per frame and stops at
                                // the left edge of the service lane, keeping 500 hundredths (5 px)
                                // of clearance.
                                case 0:
                                    actionFrame[playerIndex]++;
                                    if(playerIndex == 0){
                                        // laneStart is the x of column courtLimits[courtIndex][0]
                                        // + 1, and laneWidth spans (4 - that lower limit) columns.
                                        // With courtGeometry[0] = {0, 93, 13, -12} and a lower
                                        // limit of 1: laneStart = (0 + 2 * 13) * 100 = 2600 and
                                        // laneWidth = 3 * 13 * 100 = 3900.
                                        int laneStart = (courtGeometry[playerIndex][0] + (courtLimits[courtIndex][0] + 1) * 
                                        courtGeometry[playerIndex][2]) * 100;
                                        int laneWidth = (4 - courtLimits[courtIndex][0]) * courtGeometry[playerIndex][2] * 100;
                                        int laneOffset;
                                        // When servingSide equals serveSide the human is confined
                                        // to the first lane (2600 to 6500 in the example).
                                        // Otherwise the lane is shifted one width to 6500 to
                                        // 10400, which matches where placePlayers puts the human.
                                        if((servingSide == 0 && serveSide == 0) || (servingSide == 1 && serveSide == 1)){
                                            laneOffset = 0;
                                        }else{
                                            laneOffset = laneWidth;
                                        }
                                        // An overshoot past the edge is clamped back to exactly
                                        // the edge plus 500, so the human never leaves the lane
                                        // while stepping.
                                        if(playerX[playerIndex] - 500 > laneStart + laneOffset){
                                            playerX[playerIndex] -= 1000 / actionDurations[playerIndex][0];
                                            if(playerX[playerIndex] - 500 < laneStart + laneOffset){
                                                playerX[playerIndex] = laneStart + laneOffset + 500;
                                            }
                                        }
                                        // While a key is held, the move restarts each cycle and
                                        // startHeldMove may turn it around. On release the player
                                        // returns to state 2 when serving or 5 when receiving.
                                        if(anyKeyHeld){
                                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][0]){
                                                setPlayerAction(playerIndex,0);
                                            }
                                            startHeldMove(0,lastKey);
                                        }else{
                                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][0]){
                                                if(playerIndex == servingSide){
                                                    setPlayerAction(playerIndex,2);
                                                }else{
                                                    setPlayerAction(playerIndex,5);
                                                }
                                            }
                                        }
                                    }else{
                                        // The opponent only steps toward opponentTargetPos, which
                                        // placePlayers chose at random. On arriving it stands
                                        // ready (2), and from there case 2 counts down to its
                                        // power bar.
                                        if(playerX[playerIndex] > opponentTargetPos){
                                            playerX[playerIndex] -= 1000 / actionDurations[playerIndex][0];
                                            if(playerX[playerIndex] < opponentTargetPos){
                                                playerX[playerIndex] = opponentTargetPos;
                                                setPlayerAction(playerIndex,2);
                                            }
                                        }
                                    }
                                    break;
                                // Mirror of case 0 toward larger x. The human uses duration index
                                // 1 (3 frames, so 1000 / 3 = 333 per frame); the opponent still
                                // divides by index 0 (4 frames, 250 per frame).
                                case 1: 
                                    actionFrame[playerIndex]++;
                                    if(playerIndex == 0){
                                        int laneStart = (courtGeometry[playerIndex][0] + (courtLimits[courtIndex][0] + 1) * 
                                        courtGeometry[playerIndex][2]) * 100;
                                        int laneWidth = (4 - courtLimits[courtIndex][0]) * courtGeometry[playerIndex][2] * 100;
                                        int laneOffset;
                                        if((servingSide == 0 && serveSide == 0) || (servingSide == 1 && serveSide == 1)){
                                            laneOffset = 0;
                                        }else{
                                            laneOffset = laneWidth;
                                        }
                                        // The right limit is the lane's far edge minus 500, the
                                        // same clearance as the left edge in case 0.
                                        if(playerX[playerIndex] + 500 < laneStart + laneOffset + laneWidth){
                                            playerX[playerIndex] += 1000 / actionDurations[playerIndex][1];
                                            if(playerX[playerIndex] + 500 > laneStart + laneOffset + laneWidth){
                                                playerX[playerIndex] = laneStart + laneOffset + laneWidth - 500;
                                            }
                                        }
                                        if(anyKeyHeld){
                                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][1]){
                                                setPlayerAction(playerIndex,1);
                                            }
                                            startHeldMove(1,lastKey);
                                        }else{
                                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][1]){
                                                if(playerIndex == servingSide){
                                                    setPlayerAction(playerIndex,2);
                                                }else{
                                                    setPlayerAction(playerIndex,5);
                                                }
                                            }
                                        }
                                    }else{
                                        if(playerX[playerIndex] < opponentTargetPos){
                                            playerX[playerIndex] += 1000 / actionDurations[playerIndex][0];
                                            if(playerX[playerIndex] > opponentTargetPos){
                                                playerX[playerIndex] = opponentTargetPos;
                                                setPlayerAction(playerIndex,2);
                                            }
                                        }
                                    }
                                    break;
                                // Ready to serve. For the human, the end of the ready animation
                                // calls setPlayerAction(0, 2), which restarts it, so the human
                                // waits here until a 7, 8 or 9 press in keyPressed moves it to
                                // state 3.
                                case 2:
                                    actionFrame[playerIndex]++;
                                    if(playerIndex == 0){
                                        if(actionFrame[playerIndex] >= actionDurations[playerIndex][2]){
                                            setPlayerAction(playerIndex,2);
                                        }else{
                                            if(anyKeyHeld){
                                                startHeldMove(2,lastKey);
                                            }
                                        }     
                                    }else{
                                        // The opponent first walks toward its target (states 0 or
                                        // 1) and, once in place and after actionDurations[1][2] =
                                        // 12 ready frames, starts its power bar (3).
                                        if(playerX[playerIndex] > opponentTargetPos){
                                            setPlayerAction(playerIndex,0);
                                        }else if(playerX[playerIndex] < opponentTargetPos){
                                            setPlayerAction(playerIndex,1);
                                        }else if(actionFrame[playerIndex] >= actionDurations[playerIndex][2]){
                                            setPlayerAction(playerIndex,3);
                                        }
                                    }
                                    break;
                                // Power bar phase. powerBarVisible makes drawPowerBar read the
                                // fill from actionFrame while the state lasts. If the second key
                                // doesn't come within actionDurations[0][3] = 27 frames, the human
                                // drops back to ready without serving.
                                case 3:
                                    actionFrame[playerIndex]++;
                                    powerBarVisible = true;
                                    if(playerIndex == 0){
                                        if(actionFrame[playerIndex] >= actionDurations[playerIndex][3]){
                                            setPlayerAction(playerIndex,2);
                                        }         
                                    }else{
                                        // The opponent serves on a fixed frame per rank from
                                        // powerBarLimits, for example frame 8 at rank 16 and 13 at
                                        // rank 0. Frame 13 is where powerBarFrames reaches 0 and
                                        // speedLevel peaks in drawPowerBar.
                                        if(actionFrame[playerIndex] == powerBarLimits[rankIndex[1]]){
                                            setServeStates(5);
                                            setScreen(5);
                                        }         
                                    }
                                    break;
                                // The receiver waits. A held left or right key still makes
                                // startHeldMove step the human sideways through states 0 or 1.
                                case 5:
                                    actionFrame[playerIndex]++;
                                    if(playerIndex == 0){
                                        if(anyKeyHeld){
                                            startHeldMove(2,lastKey);
                                        }         
                                    }
                                    break;
                            }
                        } 
                    }
                    break;
                // The point is over once neither player is in the serve toss (state 4) and either
                // the ball has left the area (x below -2400 or above 14800, or raised y past
                // 16800) or pointEnded was set by a bounce, the net or the settle timer.
                case 5: 
                    if(actionState[currentSide] != 4 && actionState[previousSide] != 4 &&
                    (ballX + 400 < -2000 || ballX > 14800 || ballShadowY > 16800 || pointEnded)){
                        // stateTimer is 0 only on the first frame after the point ends, so the
                        // score changes exactly once. rallyEnded then makes drawScoreBoard show
                        // the call and the score.
                        if(stateTimer == 0){
                            updateScore(0);
                            rallyEnded = true;
                        }
                        // A false rallyEnded here means the display delay below has already
                        // cleared it, so the next point, game or match end is set up now.
                        if(!rallyEnded){
                            // A game was decided on an earlier frame. If either side has reached
                            // gamesPerSet the match ends; otherwise the server changes, the
                            // service side is reset for the new game, and the point counts clear.
                            if(gameBreak){
                                if(setGames[0] == gamesPerSet || setGames[1] == gamesPerSet){
                                    // Only a human lead counts as a win. When the opponent reaches
                                    // gamesPerSet the difference is negative, so the lost screen
                                    // (6) follows.
                                    if(setGames[0] - setGames[1] > 0){
                                        onMatchWon();   
                                        break;
                                    }
                                    setScreen(6);
                                    playSound(2,1);
                                    break;
                                }
                                swapServer();
                                updateServeRule(1);
                                gameNumber++;
                                gameBreak = false;
                                gamePoints[1] = 0;
                                gamePoints[0] = 0;
                            }else if(gameNumber == 11){
                                if((gamePoints[0] + gamePoints[1]) % 2 == 1){
                                    swapServer();
                                }
                                updateServeRule(2);
                            }else{
                                updateServeRule(0);
                            }
                            // resetPoint clears the ball, rally state and latched keys and sets
                            // the sides. placePlayers then positions both players for the chosen
                            // serveSide, and setServeStates puts the server at ready (2) and the
                            // receiver at waiting (5).
                            resetPoint();
                            placePlayers();
                            setServeStates(4);
                            setScreen(4);
                            playSound(7,1);
                            break;
                        }

                        // Game decision, guarded by !gameBreak so it fires once. With the draw
                        // option off, the first to 4 points wins. With it on, a 2-point lead is
                        // also needed, so 5-3 wins and 4-3 does not. updateScore(1) then credits
                        // the game.
                        if(!gameBreak && (gamePoints[0] >= 4 || gamePoints[1] >= 4)){
                            if(drawEnabled == 0 || (drawEnabled == 1 && 
                            Math.abs(gamePoints[0] - gamePoints[1]) >= 2)){
                                updateScore(1);
                                gameBreak = true;
                            }
                        }

                        // Display delay: 30 frames (about 1.8 s) after a point, cut to 10 frames
                        // after a first service fault so that the second serve follows quickly.
                        if(stateTimer >= 30){
                            rallyEnded = false;
                        }else if(rallyState == 3 && faultCount == 1 && stateTimer >= 10){
                            rallyEnded = false;
                        }else{
                            stateTimer++;
                        }
                    }
                    // The ball keeps moving while the result is shown, and updateBallTrajectory
                    // itself waits while a server is still tossing.
                    updateBallTrajectory();
                    // Per-player state machine for the rally. Each branch counts frames in
                    // actionFrame and moves to the next state through setPlayerAction when a
                    // duration ends.
                    for(int playerIndex = 0; playerIndex < 2; playerIndex++){
                        // State 4 is the serve: the toss animation, the strike on a fixed frame,
                        // then waiting (5) after actionDurations[i][4] frames (16 for the human,
                        // 13 for the opponent).
                        if(actionState[playerIndex] == 4){
                            actionFrame[playerIndex]++;
                            if(playerIndex == 0){
                                // Human toss: frame 1 hides the raised ball. Frames 2–9 lift it by
                                // tossHeights[0][0..7], and frame 9 strikes.
                                if(actionFrame[playerIndex] <= 1){
                                    // -10000 hundredths draws the raised ball point 100 px
                                    // off-screen, which hides it during the first toss frame.
                                    ballShadowX = -10000;
                                }else{
                                    if(actionFrame[playerIndex] <= 9){
                                        if(actionFrame[playerIndex] == 2){
                                            ballShadowX = playerX[playerIndex];
                                        }
                                        // ballShadowY is the raised point: 28 px plus the toss
                                        // height above the player's feet. On frame 5 that uses
                                        // tossHeights[0][3] = 10, so 38 px up. ballX/ballY stay on
                                        // the ground 3 px in front.
                                        ballShadowY = playerY[playerIndex] - (28 + tossHeights[playerIndex][actionFrame[playerIndex]-2]) * 100;
                                        ballX = ballShadowX;
                                        ballY = playerY[playerIndex] - 300;
                                        
                                        if(actionFrame[playerIndex] == 9){
                                            // The strike only takes effect if performShot finds
                                            // this player is currentSide with the ball live.
                                            // Otherwise the toss animation simply runs out.
                                            performShot(playerIndex,4);
                                        }
                                    }
                                }
                            }else{
                                // Opponent toss: frames 4–10 use tossHeights[1][0..6], and frame
                                // 10 strikes.
                                if(actionFrame[playerIndex] <= 3){
                                    ballShadowX = -10000;
                                }else{
                                    if(actionFrame[playerIndex] <= 10){
                                        if(actionFrame[playerIndex] == 4){
                                            // The opponent tosses 3 px to the left of its x, and
                                            // its ground point is its own feet.
                                            ballShadowX = playerX[playerIndex] - 300;
                                        }
                                        ballShadowY = playerY[playerIndex] - (21 + tossHeights[playerIndex][actionFrame[playerIndex]-4]) * 100;
                                        ballX = ballShadowX;
                                        ballY = playerY[playerIndex];
                                        
                                        if(actionFrame[playerIndex] == 10){
                                            performShot(playerIndex,4);
                                        }
                                    }
                                }
                            }
                            // After the toss duration the server waits, whether or not the strike
                            // launched a ball.
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][4]){
                                setPlayerAction(playerIndex,5);
                            }
                        }else if(actionState[playerIndex] == 14){
                            // Slide toward smaller x. It lasts actionDurations[i][14] + 2 *
                            // courtSurface frames, so 5 + 2 = 7 on a surface-1 court. From frame 2
                            // x drops 100 per frame, and 200 on each of the last three frames
                            // before the end: with 7 frames that is 100 + 100 + 200 + 200 + 200 =
                            // 800.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament]){
                                if(turnAfterSlide[playerIndex]){
                                    setPlayerAction(playerIndex,10);
                                }else{
                                    setPlayerAction(playerIndex,5);
                                }
                            }else if(actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 1){
                                playerX[playerIndex] -= 200;
                            }else if(actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 2 || actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 3){
                                playerX[playerIndex] -= 200;
                            }else if(actionFrame[playerIndex] >= 2){
                                playerX[playerIndex] -= 100;
                            }
                        }else if(actionState[playerIndex] == 15){
                            // Mirror of state 14 toward larger x, with the same frame schedule. It
                            // ends in a turn (11) when turnAfterSlide is set, or in standing still
                            // (5).
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament]){
                                if(turnAfterSlide[playerIndex]){
                                    setPlayerAction(playerIndex,11);
                                }else{
                                    setPlayerAction(playerIndex,5);
                                }
                            }else if(actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 1){
                                playerX[playerIndex] += 200;
                            }else if(actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 2 || actionFrame[playerIndex] == actionDurations[playerIndex][actionState[playerIndex]] + 2 * courtSurface[selectedTournament] - 3){
                                playerX[playerIndex] += 200;
                            }else if(actionFrame[playerIndex] >= 2){
                                playerX[playerIndex] += 100;
                            }
                        }else if(actionState[playerIndex] == 10){
                            // Two-frame turn after a slide to smaller x. With turnAfterSlide it
                            // continues as a run toward larger x (7), so a reversal reads as
                            // slide, turn, run.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]]){
                                if(turnAfterSlide[playerIndex]){
                                    setPlayerAction(playerIndex,7);
                                }else{
                                    setPlayerAction(playerIndex,5);
                                }
                            }
                        }else if(actionState[playerIndex] == 11){
                            // Two-frame turn after a slide to larger x, leading into a run toward
                            // smaller x (6) when turnAfterSlide is set.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]]){
                                if(turnAfterSlide[playerIndex]){
                                    setPlayerAction(playerIndex,6);
                                }else{
                                    setPlayerAction(playerIndex,5);
                                }
                            }
                        }else if(actionState[playerIndex] == 25){
                            // Stretch stroke toward smaller x. On frame strokeLength, if a hit was
                            // planned, the player jumps by predictedX minus (the x saved when the
                            // shot was queued plus strokeAdjustments[i][5] px), adjusts y the same
                            // way, and strikes. After that it drifts 100 per frame until duration
                            // + strokeFrames ends it.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeFrames[playerIndex]){
                                setPlayerAction(playerIndex,5);
                            }else if(actionFrame[playerIndex] > strokeLength[playerIndex]){
                                playerX[playerIndex] -= 100;
                            }else if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                if(shotPlanned[playerIndex]){
                                    playerX[playerIndex] += predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][5] * 100);
                                    playerY[playerIndex] += predictedY - (savedPlayerY[playerIndex] - 200);
                                    performShot(playerIndex,actionState[playerIndex]);
                                }
                            }
                        }else if(actionState[playerIndex] == 26){
                            // Mirror of state 25 using strokeAdjustments[i][6], drifting toward
                            // larger x after contact.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeFrames[playerIndex]){
                                setPlayerAction(playerIndex,5);
                            }else if(actionFrame[playerIndex] > strokeLength[playerIndex]){
                                playerX[playerIndex] += 100;
                            }else if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                if(shotPlanned[playerIndex]){
                                    playerX[playerIndex] += predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][6] * 100);
                                    playerY[playerIndex] += predictedY - (savedPlayerY[playerIndex] - 200);
                                    performShot(playerIndex,actionState[playerIndex]);
                                }
                            }
                        }else if(actionState[playerIndex] == 24){
                            // High-ball stroke (pending type 2). Instead of one jump, the
                            // correction toward the predicted point is spread over strokeLength
                            // frames: an offset of 1200 with strokeLength 2 adds 600 twice, and
                            // integer division can drop a remainder. It strikes on frame
                            // strokeLength and ends after duration + strokeLength - 2 +
                            // extraFrames, which is 5 + 2 - 2 + 2 = 7 frames.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeLength[playerIndex] - 2 + extraFrames){
                                setPlayerAction(playerIndex,5);
                            }else{
                                if(actionFrame[playerIndex] <= strokeLength[playerIndex]){
                                    if(shotPlanned[playerIndex]){
                                        playerX[playerIndex] += (predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][4] * 100)) / strokeLength[playerIndex];
                                        playerY[playerIndex] += (predictedY - (savedPlayerY[playerIndex] - 200)) / strokeLength[playerIndex];
                                    }
                                    if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                        if(shotPlanned[playerIndex]){
                                            performShot(playerIndex,actionState[playerIndex]);
                                        }
                                    }
                                }
                            }
                        }else if(actionState[playerIndex] == 18 || actionState[playerIndex] == 20){
                            // States 18 and 20 are the variants chosen when the predicted point is
                            // at or to the left of the player. They share correction column 0 and
                            // the same spread-out approach as state 24.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeLength[playerIndex] - 2 + extraFrames){
                                setPlayerAction(playerIndex,5);
                            }else{
                                if(actionFrame[playerIndex] <= strokeLength[playerIndex]){
                                    if(shotPlanned[playerIndex]){
                                        playerX[playerIndex] += (predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][0] * 100)) / strokeLength[playerIndex];
                                        playerY[playerIndex] += (predictedY - (savedPlayerY[playerIndex] - 200)) / strokeLength[playerIndex];
                                    }
                                    if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                        if(shotPlanned[playerIndex]){
                                            performShot(playerIndex,actionState[playerIndex]);
                                        }
                                    }
                                }
                            }
                        }else if(actionState[playerIndex] == 19 || actionState[playerIndex] == 21){
                            // States 19 and 21 are the variants chosen when the predicted point is
                            // to the right of the player, using correction column 1.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeLength[playerIndex] - 2 + extraFrames){
                                setPlayerAction(playerIndex,5);
                            }else{
                                if(actionFrame[playerIndex] <= strokeLength[playerIndex]){
                                    if(shotPlanned[playerIndex]){
                                        playerX[playerIndex] += (predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][1] * 100)) / strokeLength[playerIndex];
                                        playerY[playerIndex] += (predictedY - (savedPlayerY[playerIndex] - 200)) / strokeLength[playerIndex];
                                    }
                                    if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                        if(shotPlanned[playerIndex]){
                                            performShot(playerIndex,actionState[playerIndex]);
                                        }
                                    }
                                }
                            }
                        }else if(actionState[playerIndex] == 22){
                            // State 22 uses correction column 2. It is chosen for the human's 1
                            // and 3 keys, and by the opponent near the net, when the point is at
                            // or left of the player.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeLength[playerIndex] - 2 + extraFrames){
                                setPlayerAction(playerIndex,5);
                            }else{
                                if(actionFrame[playerIndex] <= strokeLength[playerIndex]){
                                    if(shotPlanned[playerIndex]){
                                        playerX[playerIndex] += (predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][2] * 100)) / strokeLength[playerIndex];
                                        playerY[playerIndex] += (predictedY - (savedPlayerY[playerIndex] - 200)) / strokeLength[playerIndex];
                                    }
                                    if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                        if(shotPlanned[playerIndex]){
                                            performShot(playerIndex,actionState[playerIndex]);
                                        }
                                    }
                                }
                            }
                        }else if(actionState[playerIndex] == 23){
                            // State 23 is the right-side partner of state 22 and uses correction
                            // column 3.
                            actionFrame[playerIndex]++;
                            if(actionFrame[playerIndex] >= actionDurations[playerIndex][actionState[playerIndex]] + strokeLength[playerIndex] - 2 + extraFrames){
                                setPlayerAction(playerIndex,5);
                            }else{
                                if(actionFrame[playerIndex] <= strokeLength[playerIndex]){
                                    if(shotPlanned[playerIndex]){
                                        playerX[playerIndex] += (predictedX - (savedPlayerX[playerIndex] + strokeAdjustments[playerIndex][3] * 100)) / strokeLength[playerIndex];
                                        playerY[playerIndex] += (predictedY - (savedPlayerY[playerIndex] - 200)) / strokeLength[playerIndex];
                                    }
                                    if(actionFrame[playerIndex] == strokeLength[playerIndex]){
                                        if(shotPlanned[playerIndex]){
                                            performShot(playerIndex,actionState[playerIndex]);
                                        }
                                    }
                                }
                            }
                        }
                        // In the idle and moving states (5 to 9) each side gets its movement step:
                        // the opponent through updateOpponentAI, the human through held keys.
                        if(actionState[playerIndex] >= 5 && actionState[playerIndex] <= 9){
                            if(playerIndex == 1){
                                updateOpponentAI();
                            }else{
                                // When the ball is coming to the human, the planned path is
                                // scanned from its end back to index 1 for points whose y is
                                // within 500 of the player's y minus 200. The scan runs downward,
                                // so the last match written, which is the earliest such point,
                                // wins. predictedCell = path index + 3 lines up with
                                // segmentLength[0] + segmentLength[1], which starts at 2 and gains
                                // one per ball step.
                                if(currentSide == 0){
                                    for(int j = segmentCount[0] + segmentCount[1] - 1; j >= 1; j--){
                                        if(Math.abs((playerY[0] - pathY[j-1]) - 200) <= 500){
                                            predictedX = pathX[j-1];
                                            predictedY = pathY[j-1];
                                            predictedCell = j+2;
                                            if(Math.abs(playerX[0] - pathX[j-1]) <= 1000){
                                                predictedX = pathX[j-1];
                                                predictedY = pathY[j-1];
                                                predictedCell = j+2;
                                            }
                                        }
                                    }
                                }                                        
                                updateHumanInput();
                            }                            
                        }
                        // In any non-stroke state (5 to 17) each side may queue a stroke for the
                        // incoming ball, judged against predictedX, predictedY and predictedCell.
                        if(actionState[playerIndex] >= 5 && actionState[playerIndex] <= 17){
                            if(playerIndex == 0){
                                planHumanShot();
                            }else{
                                planOpponentShot();
                            }
                        }
                        // This runs inside the per-player loop, so twice per frame. A queued shot
                        // fires on the first pass whose step matches, and the second pass finds it
                        // already cleared to -1.
                        processPendingShots();
                        // Hold counters advance once per frame, on the human's pass.
                        if(playerIndex == 0){
                            updateHoldCounters();
                        }
                        // The human is never drawn nearer the net than y 9100, 15 px past the net
                        // line at 7600. The opponent is kept at y 3000 or more.
                        if(playerY[0] <= 9100){
                            playerY[0] = 9100;
                        }
                        if(playerY[1] <= 3000){
                            playerY[1] = 3000;
                        }
                        // Parking the prediction at -10 puts it far from both players, so the
                        // reach tests fail until the next shot plans a new contact point.
                        if(playerY[1] >= (ballY + 20) * 100 || rallyEnded){
                            predictedX = -10;
                            predictedY = -10;
                        }
                    }
                    break;
                // Result screens count up to 60 frames. Screen 9 uses the count for its staged
                // animation and accepts a key only after 50, and stopping at 60 keeps the byte
                // counter from wrapping.
                case 6:
                case 7:
                case 8:
                case 9:
                    if(stateTimer < 60){
                        stateTimer++;
                    }
                    break;
                // Counts frames while the tournament picker (stage 1) is shown. keyPressed resets
                // the count when the stage is left.
                case 14:
                    if(menuStage == 1){
                        stateTimer++;
                    }
                    break;
            }
            // serviceRepaints blocks until paint has run, so each frame's drawing finishes before
            // the next sleep and drawing never falls several updates behind the state.
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Match won. rankPoints gains pointsTable[tournament][winning margin in games]: winning 2-0 in
     * tournament 2 adds pointsTable[2][2] = 7.
     */
    private void onMatchWon() {
        rankPoints += pointsTable[selectedTournament][setGames[0] - setGames[1]];
        updateRank();
        // Rounds 0 to 3 go to the match-won screen, whose key handler advances roundIndex.
        if(roundIndex < 4){
            resetPoint();
            placePlayers();
            setScreen(7);
            playSound(5,1);
        }else if(roundIndex == 4){
            // The final adds column 7, the tournament bonus (55 for tournament 2). It then copies
            // rankPoints into the saved points, restarts at round 0, marks the tournament won and
            // saves at once.
            rankPoints += pointsTable[selectedTournament][7];
            updateRank();
            points = rankPoints;
            roundIndex = 0;
            tournamentStatus[selectedTournament] = 2;
            // Winning both tournaments 0 and 1 while 2 to 5 are all still unavailable opens all
            // four at once.
            if(tournamentStatus[0] == 2 && tournamentStatus[1] == 2 && tournamentStatus[2] == 0 && 
               tournamentStatus[3] == 0 && tournamentStatus[4] == 0 && tournamentStatus[5] == 0){
                tournamentStatus[2] = 1;
                tournamentStatus[3] = 1;
                tournamentStatus[4] = 1;
                tournamentStatus[5] = 1;
            }
            saveRecords();
            resetPoint();
            placePlayers();
            setScreen(8);
            playSound(4,1);
        }
    }

    /**
     * Maps rankPoints to rankIndex[0], where 0 is the best rank and 16 the worst. Each band has a
     * lower bound: 1000 points gives 10 (at least 900), 2600 or more gives 0, 0 to 99 gives 16. A
     * negative total matches no branch and leaves the index unchanged.
     */
    private void updateRank() {
        if(rankPoints >= 2600){
            rankIndex[0] = 0;
        }else if(rankPoints >= 2440){
            rankIndex[0] = 1;
        }else if(rankPoints >= 2280){
            rankIndex[0] = 2;
        }else if(rankPoints >= 2120){
            rankIndex[0] = 3;
        }else if(rankPoints >= 1960){
            rankIndex[0] = 4;
        }else if(rankPoints >= 1800){
            rankIndex[0] = 5;
        }else if(rankPoints >= 1640){
            rankIndex[0] = 6;
        }else if(rankPoints >= 1480){
            rankIndex[0] = 7;
        }else if(rankPoints >= 1320){
            rankIndex[0] = 8;
        }else if(rankPoints >= 1160){
            rankIndex[0] = 9;
        }else if(rankPoints >= 900){
            rankIndex[0] = 10;
        }else if(rankPoints >= 740){
            rankIndex[0] = 11;
        }else if(rankPoints >= 480){
            rankIndex[0] = 12;
        }else if(rankPoints >= 320){
            rankIndex[0] = 13;
        }else if(rankPoints >= 260){
            rankIndex[0] = 14;
        }else if(rankPoints >= 100){
            rankIndex[0] = 15;
        }else if(rankPoints >= 0){
            rankIndex[0] = 16;
        }
    }

    /**
     * Tight contact test against the predicted point shifted 2 px down: within 1500 in x for the
     * human or 1000 for the opponent, and within 500 in y. Passing it lets the planners queue a
     * normal stroke.
     */
    private boolean isNearBall(int playerIndex,int px,int py) {
        if(playerIndex == 0){
            if(Math.abs(px - predictedX) <= 1500 && Math.abs((predictedY + 200) - py) <= 500){
                return true;
            }
        }else{
            if(Math.abs(px - predictedX) <= 1000 && Math.abs((predictedY  + 200) - py ) <= 500){
                return true;
            }
        }
        return false;
    }

    /**
     * Wider window than isNearBall: 3000 or 2200 in x and 900 in y. The planners use it for the
     * stretch strokes (25 and 26).
     */
    private boolean isBallReachable(int playerIndex,int px,int py) {
        if(playerIndex == 0){
            if(Math.abs(px - predictedX) <= 3000 && Math.abs((predictedY + 200) - py) <= 900){
                return true;
            }
        }else{
            if(Math.abs(px - predictedX) <= 2200 && Math.abs((predictedY  + 200) - py) <= 900){
                return true;
            }
        }
        return false;
    }

    /**
     * Window for the high-ball stroke. It also needs the ball two steps ahead in the current
     * segment to be 2000 to 4000 high for the human, or 1600 to 3500 for the opponent.
     */
    private boolean isPlayerInRange(int playerIndex,int px,int py) {
        if(playerIndex == 0){
            if(Math.abs(px - predictedX) <= 1500 && Math.abs((predictedY + 200) - py) <= 900
            && computeBallHeight(segmentLength[trajectoryIndex] + 2) >= 2000 &&
            computeBallHeight(segmentLength[trajectoryIndex] + 2) <= 4000){
                return true;
            }
        }else{
            if(Math.abs(px - predictedX) <= 1000 && Math.abs((predictedY + 200) - py) <= 900
            && computeBallHeight(segmentLength[trajectoryIndex] + 2) >= 1600 &&
            computeBallHeight(segmentLength[trajectoryIndex] + 2) <= 3500){
                return true;
            }
        }
        return false;
    }

    /**
     * Reach test for the opponent. The outer window always uses row 0 of reachLimits: x within
     * 4000, and y within 2500 of a centre shifted by 25 / 3 = 8, so 800.
     */
    private boolean isBallInReach(int px,int py) {
        if(Math.abs(px - predictedX) <= reachLimits[0][0] * 100 &&
        Math.abs((predictedY  + 200) - ((reachLimits[0][1]/3) * 100) - py) <= reachLimits[0][1] * 100){
            // Outside its own rank's smaller window but inside row 0, the opponent still counts as
            // in reach. With a chance of 50 + rank - 2 out of 101 (65 of 101 at rank 16) shotCount
            // is forced to 100, which makes the tireBonus in chooseShotOutcome very large for its
            // next shot.
            if((Math.abs(px - predictedX) > reachLimits[rankIndex[1]][0] * 100 ||
            Math.abs((predictedY + 200) - ((reachLimits[rankIndex[1]][1]/3) * 100) - py) > reachLimits[rankIndex[1]][1] * 100)
            && Math.abs(random.nextInt()) % 101 <= 50  + (rankIndex[1] - 2)){
                shotCount = 100;
            }
            return true;
        }
        return false;
    }

    /**
     * Classifies a player's depth into bands measured from the net line (7600) and from multiples
     * of courtGeometry[i][3] beyond the row y courtGeometry[i][1]. The opponent's tests are the
     * mirror of the human's. Any position outside the tested bands, including exactly on a
     * boundary, falls through to 2.
     */
    private int courtZone(int playerIndex) {
        if(playerIndex == 0){
            if(playerY[playerIndex] > 7600 && playerY[playerIndex] < courtGeometry[playerIndex][1] * 100){
                return 0;
            }
            if(playerY[playerIndex] > courtGeometry[playerIndex][1] * 100 &&
            playerY[playerIndex] < (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3]) * 100){
                return 1;
            }
            if(playerY[playerIndex] > (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3]) * 100 &&
            playerY[playerIndex] < (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3] * 2) * 100){
                return 2;
            }
        }else{
            if(playerY[playerIndex] < 7600 && playerY[playerIndex] > courtGeometry[playerIndex][1] * 100){
                return 0;
            }
            if(playerY[playerIndex] < courtGeometry[playerIndex][1] * 100 &&
            playerY[playerIndex] > (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3]) * 100){
                return 1;
            }
            if(playerY[playerIndex] < (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3]) * 100 &&
            playerY[playerIndex] > (courtGeometry[playerIndex][1] + courtGeometry[playerIndex][3] * 2) * 100){
                return 2;
            }
        }
        return 2;
    }

    // 16 returns to the previous screen
    private void setScreen(int newScreen) {
        // The history is two deep: backScreen takes prevScreen, which takes screen. Going back
        // (16) restores prevScreen and moves backScreen up. For example, from rally 5 to pause 15
        // to help 10: back gives 15 with prevScreen 5, and back again gives 5.
        if(newScreen == 16){
            screen = prevScreen;
            prevScreen = backScreen;
        }else{
            backScreen = prevScreen;
            prevScreen = screen;
            screen = newScreen;
        }
        // Any tone stops on a screen change. Callers play the new screen's sound after calling
        // setScreen.
        if(currentSound != -1){
            stopSound();
        }
        switch(screen){
            case 10:
                helpPage = 0;
                break;
            case 14:
                // Entering the tournament menu at stage 0 preselects New Game, except when some
                // but not all tournaments are won, where Continue is the default.
                if(menuStage == 0){
                    if(countWonTournaments() > 0 && countWonTournaments() < 6){
                        newGameSelected = false;
                    }else{
                        newGameSelected = true;
                    }
                }
                break;
            case 15:
                pauseCursor = 0;
                break;
        }
        repaint();
    }

    /**
     * Loads the ten tones /sound/0.ott to /sound/9.ott, each with its exact byte size from
     * soundSizes. loadProgress doubles as the loop index and the loading-bar count. A failure ends
     * the loop at that index, leaving that sound and all later ones null.
     */
    public void loadSounds() {
        try{
            loadProgress = 0;
            while(loadProgress < 10){
                // The Nokia Sound is built from the raw file bytes with format code 1. If
                // readResource returned null, the constructor's exception is caught below.
                sounds[loadProgress] = new Sound(readResource("/sound/" + loadProgress + ".ott",soundSizes[loadProgress]),1);
                loadProgress++;      
            }
            repaint();
            serviceRepaints();
        }catch(Exception exception){
        }
    }
    
    /**
     * Reads exactly size bytes from a resource. Returns null if the resource is absent or unreadable.
     */
    private byte[] readResource(String res,int size) {
        // Allocates the exact size first, because the resource is read with a single read() into
        // this buffer.
        byte buffer[] = new byte[size];
        try{
            // getResourceAsStream returns null for a missing resource, so the read throws and the
            // catch turns that into the null result.
            InputStream inputstream = getClass().getResourceAsStream(res);
            inputstream.read(buffer);
            inputstream.close();
            return buffer;
        }catch(Exception exception){
            return null;
        }
    }

    /**
     * Only the side the ball is heading to (currentSide) can hit, and only while the ball is live
     * and the rally isn't over. Because currentSide flips below, a second strike attempt in the
     * same flight is ignored.
     */
    private void performShot(int playerIndex,int actionId) {
        if(playerIndex == currentSide && rallyState == 0 && !rallyEnded){
            playSound(6,1);
            // A return struck while only the serve has been played (shotCount 1) and before the
            // serve's first bounce (trajectoryIndex 0) sets rallyState 4. updateScore then credits
            // currentSide, which after the swap below is the server.
            if(shotCount == 1 && trajectoryIndex == 0){
                rallyState = 4;
            }
            // The order matters: chooseTarget sets targetCell, setShotDirection the default depth,
            // chooseShotOutcome may override both and set rallyState, and planShot reads all three
            // to build the path.
            previousSide = currentSide;
            currentSide = (playerIndex == 0 ? (byte) 1 : (byte) 0);
            shotCount++;
            chooseTarget(playerIndex,actionId);
            setShotDirection(actionId);
            chooseShotOutcome(playerIndex,actionId);
            planShot(playerIndex,actionId);
            // When the opponent has just hit, its recovery point is the centre x 6400 and a depth
            // two rows from its reference row. With courtGeometry[1] = {9, 57, 11, 8} that is y
            // 7300 when opponentReturning is set, otherwise 4100.
            if(previousSide == 1){
                opponentStartX = 6400;
                if(opponentReturning){                    
                    opponentStartY = (courtGeometry[1][1] + courtGeometry[1][3] * 2) * 100;
                }else{
                    opponentStartY = (courtGeometry[1][1] - courtGeometry[1][3] * 2) * 100;
                }
            }
        }
    }
    
    /**
     * Returns the playable column containing the player. Column k covers (x0 + k * w) * 100 up to,
     * but not including, (x0 + (k + 1) * w) * 100, searched from lower + 1 to upper - 1. For the
     * human (x0 0, w 13), x 5000 lies in 3900 to 5199, so it returns 3.
     */
    private int findZone(int playerIndex) {
        for(int k = courtLimits[courtIndex][0] + 1; k < courtLimits[courtIndex][1]; k++){
            if((courtGeometry[playerIndex][0] + k * courtGeometry[playerIndex][2]) * 100 <= playerX[playerIndex] && 
            (courtGeometry[playerIndex][0] + (k + 1) * courtGeometry[playerIndex][2]) * 100 > playerX[playerIndex]){
                return k;
            }
        }
        // Positions left of the first playable column clamp to it.
        if((courtGeometry[playerIndex][0] + (courtLimits[courtIndex][0] + 1) * courtGeometry[playerIndex][2]) * 100 > 
        playerX[playerIndex]){
            return courtLimits[courtIndex][0]+1;
        }
        // Positions at or right of the upper limit's edge clamp to the last playable column.
        if((courtGeometry[playerIndex][0] + (courtLimits[courtIndex][1]) * courtGeometry[playerIndex][2]) * 100 <= 
        playerX[playerIndex]){
            return courtLimits[courtIndex][1]-1;
        }
        return 0;
    }

    /**
     * Sets targetCell, the column the shot aims at. planShot turns it into an x as the column's
     * left edge plus a random offset within the column, then clamps to the playable columns.
     */
    private void chooseTarget(int playerIndex,int actionId) {
        if(playerIndex == 0){
            // Raw key codes 55, 42 and 49 are the 7, * and 1 keys (left-hand strokes), and 57, 35
            // and 51 are 9, # and 3 (right-hand strokes). Any other key, such as 8 or 0, aims at
            // the centre (1).
            if(lastKey == 55 || lastKey == 42 || lastKey == 49){
                swingKind = 0;
            }else if(lastKey == 57 || lastKey == 35 || lastKey == 51){
                swingKind = 2;
            }else{
                swingKind = 1;
            }
            // A serve aims at column swingKind + 2, plus 3 when serveSide is 0, so columns 2 to 4
            // or 5 to 7 for the two service boxes.
            switch(actionId){
                case 4:
                    targetCell = swingKind + 2;
                    if(serveSide == 0){
                        targetCell += 3;
                    }
                    break;
                // A rally shot starts at column 3, 4 or 5 (random), or 6, and then moves by
                // (swingKind - 1) * (2 * sideHold / 3). Holding a left key for 6 frames gives 3 -
                // 4 = -1, which clamps to column 2; holding a right key gives 6 + 4 = 10, which
                // clamps to 7.
                default:
                    int num = 0;
                    if(swingKind == 0){
                        num = 3;
                    }else if(swingKind == 1){
                        num = 4 + (Math.abs(random.nextInt()) % 2);
                    }else if(swingKind == 2){
                        num = 6;
                    }
                    targetCell = num + ((swingKind - 1) * (((sideHold * 2)/3)));
                    if(targetCell < courtLimits[courtIndex][0] + 1){
                        targetCell = courtLimits[courtIndex][0]+1;
                    }else if(targetCell > courtLimits[courtIndex][1] - 1){
                        targetCell = courtLimits[courtIndex][1]-1;
                    }
                    break;
            }
        }else{
            // Opponent aim. i1 is a 0 to 100 roll compared with cumulative thresholds for its
            // rank; j1 is the opponent's own column and k1 the human's.
            int i1 = Math.abs(random.nextInt()) % 101;
            int j1 = findZone(1);
            int k1 = findZone(0);
            // If the roll is above every threshold in its row, targetCell keeps its previous
            // value. The rows used here end at 100, so the last band always catches the roll.
            switch(actionId){
                case 4:
                    if(i1 <= shotChances[rankIndex[playerIndex]][0]){
                        targetCell = 2;
                    }else if(i1 <= shotChances[rankIndex[playerIndex]][1]){
                        targetCell = 3;
                    }else if(i1 <= shotChances[rankIndex[playerIndex]][2]){
                        targetCell = 4;
                    }                    
                    if(serveSide == 0){
                        targetCell += 3;
                    }
                    break;
                // First band: aim strokeLength columns away from the human, toward the open side
                // (right of a human left of column 4, left of one right of 5, otherwise relative
                // to the opponent's own column). Second band: straight at the human's column. The
                // next three bands: random columns 2-3, 4-5 or 6-7. At rank 16, hardShotChances
                // {0, 100, ...} makes a roll of 0 the first band and 1 to 100 the second.
                case 18:
                case 19:
                case 20:
                case 21:
                case 25:
                case 26:
                    if(i1 <= hardShotChances[rankIndex[playerIndex]][0]){
                        if(k1 < 4){
                            targetCell = k1 + strokeLength[playerIndex];
                        }else if(k1 > 5){
                            targetCell = k1 - strokeLength[playerIndex];
                        }else if(j1 < 5){
                            targetCell = j1 - strokeLength[playerIndex];
                        }else{ 
                            targetCell = j1 +strokeLength[playerIndex];
                        }
                    }else if(i1 <= hardShotChances[rankIndex[playerIndex]][1]){
                        targetCell = k1;
                    }else if(i1 <= hardShotChances[rankIndex[playerIndex]][2]){
                        targetCell = 2 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= hardShotChances[rankIndex[playerIndex]][3]){
                        targetCell = 4 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= hardShotChances[rankIndex[playerIndex]][4]){
                        targetCell = 6 + Math.abs(random.nextInt()) % 2;
                    }
                    break;
                // Same scheme using slowShotChances for states 22 and 23.
                case 22:
                case 23:
                    if(i1 <= slowShotChances[rankIndex[playerIndex]][0]){
                        if(k1 < 4){
                            targetCell = k1 + strokeLength[playerIndex];
                        }else if(k1 > 5){
                            targetCell = k1 - strokeLength[playerIndex];
                        }else if(j1 < 5){
                            targetCell = j1 - strokeLength[playerIndex];
                        }else{ 
                            targetCell = j1 +strokeLength[playerIndex];
                        }
                    }else if(i1 <= slowShotChances[rankIndex[playerIndex]][1]){
                        targetCell = k1;
                    }else if(i1 <= slowShotChances[rankIndex[playerIndex]][2]){
                        targetCell = 2 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= slowShotChances[rankIndex[playerIndex]][3]){
                        targetCell = 4 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= slowShotChances[rankIndex[playerIndex]][4]){
                        targetCell = 6 + Math.abs(random.nextInt()) % 2;
                    }
                    break;
                // Same scheme using globeChances for state 24.
                case 24:
                    if(i1 <= globeChances[rankIndex[playerIndex]][0]){
                        if(k1 < 4){
                            targetCell = k1 + strokeLength[playerIndex];
                        }else if(k1 > 5){
                            targetCell = k1 - strokeLength[playerIndex];
                        }else if(j1 < 5){
                            targetCell = j1 - strokeLength[playerIndex];
                        }else{ 
                            targetCell = j1 +strokeLength[playerIndex];
                        }
                    }else if(i1 <= globeChances[rankIndex[playerIndex]][1]){
                        targetCell = k1;
                    }else if(i1 <= globeChances[rankIndex[playerIndex]][2]){
                        targetCell = 2 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= globeChances[rankIndex[playerIndex]][3]){
                        targetCell = 4 + Math.abs(random.nextInt()) % 2;
                    }else if(i1 <= globeChances[rankIndex[playerIndex]][4]){
                        targetCell = 6 + Math.abs(random.nextInt()) % 2;
                    }
                    break;
            }
            // The clamp keeps the opponent's aim on the playable columns lower + 1 to upper - 1.
            if(targetCell < courtLimits[courtIndex][0] + 1){
                targetCell = courtLimits[courtIndex][0]+1;
            }else if(targetCell > courtLimits[courtIndex][1] - 1){
                targetCell = courtLimits[courtIndex][1]-1;
            }
        }
    }

    /**
     * Default depth in rows beyond the receiver's reference row, each row taking the aim further
     * from the net: 0 for the serve and states 20/21, 1 for 18/19/25/26, 2 for 22 to 24.
     * chooseShotOutcome may later replace it with -1 (into the net), 3 (long) or 1.
     */
    private void setShotDirection(int actionId) {
        switch(actionId){
            case 4:
            case 20:
            case 21:
                shotDirection = 0;
                break;
            case 18:
            case 19:
            case 25:
            case 26:
                shotDirection = 1;
                break;
            case 22:
            case 23:
            case 24:
                shotDirection = 2;
                break;
        }
    }

    /**
     * The roll is in per-mille (0..1000), while the chance tables' first columns are
     * percentages. tireBonus raises the opponent's error rate by 10 per mille for every shot beyond
     * rankThresholds, but never the human's.
     */
    private void chooseShotOutcome(int playerIndex,int actionId) {
        // The roll is per mille: 0 to 1000.
        int roll = Math.abs(random.nextInt()) % 1001;
        int tireBonus = 0;
        if(shotCount >= rankThresholds[rankIndex[playerIndex]]){
            // At rank 16 (threshold 5), shotCount 8 gives tireBonus 30, so a forehand nets below 5 +
            // 15 = 20 and goes out below 10 + 30 = 40. After isBallInReach forces shotCount to 100,
            // performShot makes it 101 and tireBonus 960, so net is at or below 485 and out at or
            // below 970.
            tireBonus = (shotCount - rankThresholds[rankIndex[playerIndex]]) * 10;
            if(playerIndex == 0){
                tireBonus = 0;
            }
        }
        // Serve outcome. At rank 16 (shotChances {15, 85, 100, 6, 11}) a roll of 0 to 6 nets the
        // serve and 7 to 11 sends it two rows deep, a fault either way: 12 rolls out of 1001. Each
        // fault adds to faultCount, and the second costs the point in updateScore.
        switch(actionId){
            case 4:
                if(roll <= shotChances[rankIndex[playerIndex]][3]){
                    shotDirection = -1;
                    rallyState = 3;
                    faultCount++;
                }else if(roll <= shotChances[rankIndex[playerIndex]][4]){
                    shotDirection = 2;
                    rallyState = 3;
                    faultCount++;
                }
                break;
            // Stroke outcome. The net chance gets half the tireBonus and the out chance all of it.
            // An out ball aimed at an edge column goes wide to the boundary column instead of
            // long, and both cases set rallyState 2.
            case 18:
            case 19:
            case 20:
            case 21:
            case 25:
            case 26:
                if(roll <= hardShotChances[rankIndex[playerIndex]][5] + (tireBonus/2)){
                    shotDirection = -1;
                    rallyState = 1;
                }else if(roll <= hardShotChances[rankIndex[playerIndex]][6] + tireBonus){
                    // Wide: column lower or upper lies outside the clamp range used by
                    // chooseTarget, which puts the landing beyond the sideline.
                    if(targetCell == courtLimits[courtIndex][0]  + 1){
                        targetCell = courtLimits[courtIndex][0];
                    }else if(targetCell == courtLimits[courtIndex][1] - 1){
                        targetCell = courtLimits[courtIndex][1];
                    }else{
                        shotDirection = 3;
                    }
                    rallyState = 2;
                }
                break;
            // For states 22 and 23 the first band only changes the depth to row 1 and the ball
            // stays in play; there is no net outcome for these states.
            case 22:
            case 23:
                if(roll <= slowShotChances[rankIndex[playerIndex]][5]  + (tireBonus/2)){
                    shotDirection = 1;
                }else if(roll <= slowShotChances[rankIndex[playerIndex]][6] + tireBonus){
                    if(targetCell == courtLimits[courtIndex][0]  + 1){
                        targetCell = courtLimits[courtIndex][0];
                    }else if(targetCell == courtLimits[courtIndex][1] - 1){
                        targetCell = courtLimits[courtIndex][1];
                    }else{
                        shotDirection = 3;
                    }
                    rallyState = 2;
                }
                break;
            // State 24 follows the same net/out scheme as the strokes, using globeChances.
            case 24:
                if(roll <= globeChances[rankIndex[playerIndex]][5]  + (tireBonus/2)){
                    shotDirection = -1;
                    rallyState = 1;
                }else if(roll <= globeChances[rankIndex[playerIndex]][6] + tireBonus){
                    if(targetCell == courtLimits[courtIndex][0]  + 1){
                        targetCell = courtLimits[courtIndex][0];
                    }else if(targetCell == courtLimits[courtIndex][1] - 1){
                        targetCell = courtLimits[courtIndex][1];
                    }else{
                        shotDirection = 3;
                    }
                    rallyState = 2;
                }
                break;
        }
    }
        
    // Positions are kept in hundredths of a pixel.
    private void planShot(int playerIndex,int actionId) {
        // Builds the ball's path as up to five straight segments, each ending where the ball
        // touches down. Each segment gets a per-frame step, a frame count and the start and arc
        // heights that computeBallHeight needs. pathX/pathY then list every position of the first
        // two segments, and the predicted contact point is set for the receiver.
        trajectoryCount = 0;
        trajectoryIndex = 0;
        // These are all for the receiving side (currentSide was flipped by performShot), in
        // hundredths: k2 is the x origin, l2 the column width, i3 the reference row y, and j3/l3
        // the row depth with opposite signs. i4 is the sign that turns a positive random offset
        // away from the net.
        int k2 = courtGeometry[currentSide][0] * 100;
        int l2 = courtGeometry[currentSide][2] * 100;
        int i3 = courtGeometry[currentSide][1] * 100;
        int j3 = courtGeometry[currentSide][3] * -1 * 100;
        int l3 = courtGeometry[currentSide][3] * 100;
        int i4 = (l3 > 0 ? 1 : -1);
        
        // Landing x is the target column's left edge plus a random offset inside the column. On
        // the opponent's side (x0 9, w 11), column 4 gives 900 + 4400 + 0 to 1099, so 5300 to
        // 6399.
        trajectoryX[trajectoryCount] = k2 + l2 * targetCell + (Math.abs(random.nextInt()) % l2);
        // On the opponent's side, the human's strokes 20/21 and 22/23 set depth by how long the
        // key was held, in quarter rows times (1 + hold / 2). backhandHold 7 gives 800 * 4 / 4 =
        // 800, one row toward the net. The globe hold pushes the ball away from the net instead.
        if(currentSide == 1 && (actionId == 20 ||actionId == 21)){
            trajectoryY[trajectoryCount] = i3 + j3 * shotDirection + l3 * (1 + (backhandHold) / 2) / 4;
        }else if(currentSide == 1 && (actionId == 22 ||actionId == 23)){
            trajectoryY[trajectoryCount] = i3 + j3 * (shotDirection - 1) - l3 * (1 + (globeHold) / 2) / 4;
            // A globe key held 8 frames or more sends the ball out.
            if(globeHold >= 8){
                rallyState = 2;
            }
        }else{
            trajectoryY[trajectoryCount] = i3 + j3 * shotDirection  + (Math.abs(random.nextInt()) % l3) * i4;
        }
        
        // Speed is a per-frame step in hundredths, taken from shotSpeeds[rank][column] times 100.
        // The serve uses the server's rank plus half the power-bar speedLevel: rank 16 with
        // speedLevel 9 gives (7 + 4) * 100 = 1100.
        switch(actionId){
            case 4:
                segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[servingSide]][0] + speedLevel/2) * 100;
                // A human serve struck with the bar empty (fill 0) becomes an ace attempt with
                // probability aceChances[rank] out of 101 (5 at rank 16). It gains 300 speed, and
                // aceBonus stops the opponent from queuing an early stroke in planOpponentShot.
                if(powerBarFill == 0 && playerIndex == 0 && Math.abs(random.nextInt()) % 101 <= aceChances[rankIndex[playerIndex]]){
                    segmentSpeed[trajectoryCount] += 300;
                    aceBonus = true;
                }
                break;
            case 18:
            case 19:
                // For the human, the forehand adds (1 + forehandHold / 2) / 3 steps of 100: a hold
                // of 7 adds 1. The opponent adds strokeLength / 3, which is 1 only for lengths 3
                // and 4.
                if(currentSide == 1){
                    segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][1] + (1 + (forehandHold) / 2)/3) * 100;
                }else{
                    // A top-ranked opponent plays these strokes one step slower while the human
                    // has won 3 or 4 tournaments.
                    if(rankIndex[playerIndex] == 0 && countWonTournaments() >= 3 && countWonTournaments() <= 4){
                        segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][1] - 1 + (strokeLength[playerIndex])/3) * 100;
                    }else{
                        segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][1] + (strokeLength[playerIndex])/3) * 100;
                    }
                }
                if(playerIndex == 0){
                    segmentSpeed[trajectoryCount] += 200;
                }
                break;
            case 20:
            case 21:
                segmentSpeed[trajectoryCount] = shotSpeeds[rankIndex[playerIndex]][2] * 100;
                break;
            case 22:
            case 23:
                segmentSpeed[trajectoryCount] = shotSpeeds[rankIndex[playerIndex]][3] * 100;
                break;
            case 24:
                if(currentSide == 1){
                    segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][4] + (1 + (forehandHold) / 2)/3) * 100;
                }else{
                    segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][4] + (strokeLength[playerIndex])/3) * 100;
                }
                break;
            case 25:
            case 26:
                segmentSpeed[trajectoryCount] = (shotSpeeds[rankIndex[playerIndex]][2]) * 100;
                if(playerIndex == 0){
                    segmentSpeed[trajectoryCount] += 200;
                }
                break;
        }
        
        // The 300 floor keeps every segment moving at least 3 px per frame and keeps the
        // frame-count division below away from zero.
        if(segmentSpeed[trajectoryCount] < 300){
            segmentSpeed[trajectoryCount] = 300;
        }
        
        // Segment 0 runs from the current ball point toward the aimed spot. Each step is the speed
        // times the unit direction; for example, a 4000-long path at 1000 per frame gets steps of
        // length 1000.
        int l4 = distance(ballX,ballY,trajectoryX[trajectoryCount],trajectoryY[trajectoryCount]);
        stepX[trajectoryCount] = (segmentSpeed[trajectoryCount] * (trajectoryX[trajectoryCount] - ballX)/(l4));
        stepY[trajectoryCount] = (segmentSpeed[trajectoryCount] * (trajectoryY[trajectoryCount] - ballY)/(l4));
        segmentLength[trajectoryCount] = 1;
        // The frame count rounds up by one: 4000 / 1000 + 1 = 5 steps. The landing is later
        // recomputed as whole steps, so it can lie past the aimed spot, here at 5000.
        segmentCount[trajectoryCount] = ((l4) / (segmentSpeed[trajectoryCount])) + 1;
        
        // startHeight is the ball's starting height above its ground point and arcHeight is the arc
        // peak. Both feed computeBallHeight for this segment.
        if(startHeight[trajectoryCount] == 0){
            startHeight[trajectoryCount] = 100;
        }
        
        // Per-stroke heights, plus trims that remove one step when the landing would pass a line.
        // A serve is held short of the service row (courtGeometry[side][1]); most strokes are held
        // short of the row two depths back.
        switch(actionId){
            case 4:
                // A serve starts 40 px up with an arc of only 100, so computeBallHeight makes it
                // fall almost straight to the bounce.
                startHeight[trajectoryCount] = 4000;
                arcHeight[trajectoryCount] = 100;
                if(currentSide == 1 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] < courtGeometry[currentSide][1] * 100){
                    segmentCount[trajectoryCount]--;
                }else if(currentSide == 0 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] > courtGeometry[currentSide][1] * 100){
                    segmentCount[trajectoryCount]--;
                }
                break;
            case 18:
            case 19:
                // Strokes start from the current height of the raised ball point above its ground
                // point. The arc is 1000 when the hitter stands in zone 0, 1500 otherwise, and
                // 2800 for an out ball so it visibly sails long.
                startHeight[trajectoryCount] = ballY - ballShadowY;
                if(shotDirection == 3){
                    arcHeight[trajectoryCount] = 2800;
                }else if(courtZone(previousSide) == 0){
                    arcHeight[trajectoryCount] = 1000;
                }else{
                    arcHeight[trajectoryCount] = 1500;
                }
                // The trim compares the landing y with the row two depths beyond the reference
                // row, in the direction of the receiving side: below it for the opponent's side,
                // above it for the human's.
                if(currentSide == 1 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] < (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }else if(currentSide == 0 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] > (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }
                break;
            case 20:
            case 21:
                startHeight[trajectoryCount] = ballY - ballShadowY;
                if(shotDirection == 3){
                    arcHeight[trajectoryCount] = 2800;
                }else if(courtZone(previousSide) == 0){
                    arcHeight[trajectoryCount] = 1000;
                }else{
                    arcHeight[trajectoryCount] = 1600;
                }
                break;
            case 22:
            case 23:
                startHeight[trajectoryCount] = ballY - ballShadowY;
                // States 22 and 23 get the highest arc (5500). On the opponent's side their trim
                // is skipped when the ball is already marked out.
                arcHeight[trajectoryCount] = 5500;
                if(currentSide == 1 && rallyState != 2 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] < (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }else if(currentSide == 0 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] > (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }
                break;
            case 24:
                startHeight[trajectoryCount] = ballY - ballShadowY;
                // State 24 starts from the current height but adds almost no arc (100), a flat
                // shot compared with the others.
                arcHeight[trajectoryCount] = 100;
                if(currentSide == 1 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] < (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }else if(currentSide == 0 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] > (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }
                break;
            case 25:
            case 26:
                startHeight[trajectoryCount] = ballY - ballShadowY;
                if(shotDirection == 3){
                    arcHeight[trajectoryCount] = 2800;
                }else if(courtZone(previousSide) == 0){
                    arcHeight[trajectoryCount] = 1000;
                }else if(rallyState != 1){
                    arcHeight[trajectoryCount] = 2800;
                }else{
                    arcHeight[trajectoryCount] = 1500;
                }
                if(currentSide == 1 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] < (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }else if(currentSide == 0 && ballY + segmentCount[trajectoryCount] * stepY[trajectoryCount] > (courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100){
                    segmentCount[trajectoryCount]--;
                }
                break;
        }
        
        // Sideways trim: a landing outside the span from the left edge of column lower + 1 to the
        // left edge of column upper - 1 loses one step.
        if((ballX + segmentCount[trajectoryCount] * stepX[trajectoryCount]) < (courtGeometry[currentSide][0] + (courtLimits[courtIndex][0] + 1) * courtGeometry[currentSide][2]) * 100  || (ballX + segmentCount[trajectoryCount] * stepX[trajectoryCount]) > (courtGeometry[currentSide][0] + (courtLimits[courtIndex][1] - 1) * courtGeometry[currentSide][2]) * 100){
            segmentCount[trajectoryCount]--;
        }
        
        // The landing point and the segment's full delta are fixed here from whole steps. The
        // bounce segments below are scaled from this delta.
        trajectoryX[trajectoryCount] = ballX + stepX[trajectoryCount] * segmentCount[trajectoryCount];
        trajectoryY[trajectoryCount] = ballY + stepY[trajectoryCount] * segmentCount[trajectoryCount];
        trajectoryDeltaX[trajectoryCount] = trajectoryX[trajectoryCount] - ballX;
        trajectoryDeltaY[trajectoryCount] = trajectoryY[trajectoryCount] - ballY;
        
        // Add bounce segments until the ball leaves the court area.
        while(trajectoryX[trajectoryCount] > -2000 && trajectoryX[trajectoryCount] + 400 < 14800 && trajectoryY[trajectoryCount] > 2500 && trajectoryY[trajectoryCount] + 400 < 12800 && trajectoryCount < 4){
            trajectoryCount++;
            startHeight[trajectoryCount] = 0;
            
            // Bounces after a shot toward the opponent (currentSide 1) halve the speed (at least
            // 200) and the arc. A serve's first bounce arc is startHeight[0] / 4 = 1000. Later
            // serve bounces get arc 0, because startHeight was zeroed for each new segment.
            if(currentSide == 1){
                segmentSpeed[trajectoryCount] = segmentSpeed[trajectoryCount - 1] / 2;
                if(segmentSpeed[trajectoryCount] < 200){
                    segmentSpeed[trajectoryCount] = 200;
                }
                if(actionId == 4){
                    arcHeight[trajectoryCount] = startHeight[trajectoryCount - 1] / 4;
                }else{
                    arcHeight[trajectoryCount] = arcHeight[trajectoryCount - 1] / 2;
                }
            }else{                
                // Toward the human, speed carries over unchanged except for states 20 and 21,
                // which keep 2/3 (at least 200). The arc keeps 2/3, and a serve's first bounce
                // gets 4000 / 3 = 1333.
                if(actionId == 20 || actionId == 21){
                    segmentSpeed[trajectoryCount] = segmentSpeed[trajectoryCount - 1] * 2/3;
                    if(segmentSpeed[trajectoryCount] < 200){
                        segmentSpeed[trajectoryCount] = 200;
                    }
                }else{
                    segmentSpeed[trajectoryCount] = segmentSpeed[trajectoryCount - 1];
                }
                if(actionId == 4){
                    arcHeight[trajectoryCount] = startHeight[trajectoryCount - 1] / 3;
                }else{
                    arcHeight[trajectoryCount] = arcHeight[trajectoryCount - 1] * 2/3;
                }
            }
            // On a surface-0 court the first bounce of serves, 18/19 and 24 gains 100 speed;
            // surface 1 adds nothing.
            if(trajectoryCount == 1 && (actionId == 4 || actionId == 18 || actionId == 19 || actionId == 24)){
                segmentSpeed[trajectoryCount] += (1 - courtSurface[selectedTournament]) * 100;
            }
            // Each bounce covers half the previous x delta. In y it covers (3 - currentSide) / 3
            // of the previous delta: 2/3 toward the opponent and the full delta toward the human.
            // States 20 and 21 use 2/9 of that factor instead: 4/9 and 6/9.
            trajectoryX[trajectoryCount] = trajectoryX[trajectoryCount - 1] + trajectoryDeltaX[trajectoryCount - 1]/2;
            if(actionId == 20 || actionId == 21){
                trajectoryY[trajectoryCount] = trajectoryY[trajectoryCount - 1] + trajectoryDeltaY[trajectoryCount - 1] * (3 - currentSide) * 2/9;
            }else{
                trajectoryY[trajectoryCount] = trajectoryY[trajectoryCount - 1] + trajectoryDeltaY[trajectoryCount - 1] * (3 - currentSide) / 3;
            }
            trajectoryDeltaX[trajectoryCount] = trajectoryX[trajectoryCount] - trajectoryX[trajectoryCount - 1];
            trajectoryDeltaY[trajectoryCount] = trajectoryY[trajectoryCount] - trajectoryY[trajectoryCount - 1];
            int segmentDistance = distance(trajectoryX[trajectoryCount - 1],trajectoryY[trajectoryCount - 1],trajectoryX[trajectoryCount],trajectoryY[trajectoryCount]);
            stepX[trajectoryCount] = (segmentSpeed[trajectoryCount] * (trajectoryX[trajectoryCount] - trajectoryX[trajectoryCount - 1])/(segmentDistance));
            stepY[trajectoryCount] = (segmentSpeed[trajectoryCount] * (trajectoryY[trajectoryCount] - trajectoryY[trajectoryCount - 1])/(segmentDistance));
            segmentCount[trajectoryCount] = ((segmentDistance) / (segmentSpeed[trajectoryCount])) + 1;
            segmentLength[trajectoryCount] = 1;
        }
        
        // pathX[i] and pathY[i] are the ball's ground point after i + 1 steps, first through
        // segment 0 and then through segment 1. The arrays hold 100 entries, so segmentCount[0] +
        // segmentCount[1] must stay within 100. The human's prediction scan in run() reads this
        // list.
        for(int i = 0; i < segmentCount[0]; i++){
            pathX[i] = ballX + stepX[0] * (i + 1);
            pathY[i] = ballY + stepY[0] * (i + 1);
        }
        for(int i = segmentCount[0]; i < segmentCount[0] + segmentCount[1]; i++){
            pathX[i] = trajectoryX[0] + stepX[1] * ((i - segmentCount[0])+1);
            pathY[i] = trajectoryY[0] + stepY[1] * ((i - segmentCount[0])+1);
        }
        
        // Once per shot, if opponentReturning is not yet set, a roll within contestChance[opponent
        // rank] out of 101 sets it. It only does so when the opponent stands nearer the net than y
        // 4900, or the human is more than 4 columns (5200) from the last predicted x.
        int i5 = 0;
        int i6 = Math.abs(random.nextInt()) % 101;
        if(!opponentReturning && i6 <= contestChance[rankIndex[1]]){
            if(playerY[1] > (courtGeometry[1][1] - courtGeometry[1][3]) * 100 || Math.abs(playerX[0] - predictedX) > courtGeometry[0][2] * 4 * 100){
                opponentReturning = true;
            }
        }
        
        // With opponentReturning, the contact point is placed at the opponent's current depth. For
        // states 22 and 23 it is 4 steps before the landing instead.
        if(opponentReturning){
            if(actionId == 22 || actionId == 23){
                predictedX = trajectoryX[0] - 4 * stepX[0];
                predictedY = trajectoryY[0] - 4 * stepY[0];
                predictedCell = segmentCount[0] - 4 + 2;
            }else if(playerY[1] > trajectoryY[0]){
                // When the opponent stands nearer the net than the landing, the point is i5 steps
                // back along segment 0. For example, opponent y 6000, landing 5000 and stepY[0]
                // -500 give i5 = 2, so predictedCell = segmentCount[0] - 2 + 2.
                i5 = Math.abs((playerY[1] - trajectoryY[0])/stepY[0]);
                predictedX = trajectoryX[0] - i5 * stepX[0];
                predictedY = trajectoryY[0] - i5 * stepY[0];
                predictedCell = segmentCount[0] - i5 + 2;
            }else{
                i5 = Math.abs((playerY[1] - trajectoryY[0])/stepY[1]);
                predictedX = trajectoryX[0] + i5 * stepX[1];
                predictedY = trajectoryY[0] + i5 * stepY[1];
                predictedCell = segmentCount[0] + i5 + 2;
            }
        }else{
            // Otherwise the contact point is where the first bounce segment crosses the row two
            // depths back (serve and default). For 22/23 it is half a row in front along segment
            // 0, and for 20/21 it is 4 steps after the bounce. The + 2 keeps predictedCell in the
            // same count as segmentLength[0] + segmentLength[1].
            if(actionId == 4){
                i5 = Math.abs(((courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100 - trajectoryY[0])/stepY[1]);
                predictedX = trajectoryX[0] + i5 * stepX[1];
                predictedY = trajectoryY[0] + i5 * stepY[1];
                predictedCell = segmentCount[0] + i5 + 2;
            }else if(actionId == 22 || actionId == 23){
                i5 = Math.abs(((courtGeometry[currentSide][1] - courtGeometry[currentSide][3] / 2) * 100 - trajectoryY[0])/stepY[0]);
                predictedX = trajectoryX[0] - i5 * stepX[0];
                predictedY = trajectoryY[0] - i5 * stepY[0];
                predictedCell = segmentCount[0] - i5 + 2;
            }else if(actionId == 20 || actionId == 21){
                predictedX = trajectoryX[0] + 4 * stepX[1];
                predictedY = trajectoryY[0] + 4 * stepY[1];
                predictedCell = segmentCount[0] + 4 + 2;
            }else{
                i5 = Math.abs(((courtGeometry[currentSide][1] - courtGeometry[currentSide][3] * 2) * 100 - trajectoryY[0])/stepY[1]);
                predictedX = trajectoryX[0] + i5 * stepX[1];
                predictedY = trajectoryY[0] + i5 * stepY[1];
                predictedCell = segmentCount[0] + i5 + 2;
            }
        }
    }

    /**
     * Tones play only when soundEnabled is 1, and any tone still playing is stopped first so that
     * only one plays at a time. Exceptions, including those from a sound that failed to load, are
     * ignored.
     */
    private void playSound(int sound,int loops) {
        try{
            if(soundEnabled == 1){
                if(currentSound != -1){
                    stopSound();
                }
                // currentSound keeps this index after playback ends, and setScreen and pauseOnHide
                // use it to stop the tone.
                if(currentSound != sound){
                    currentSound = sound;
                }
                sounds[currentSound].play(loops);
            }
        }catch(Exception exception){
        }
    }

    /**
     * Stops whichever tone currentSound names; any exception from the platform is ignored.
     */
    private void stopSound() {
        try{
            sounds[currentSound].stop();
        }catch(Exception exception){
        }
    }

    /**
     * Called when a segment's height reaches 0. trajectoryIndex advances to the next segment but
     * never past the last one planned.
     */
    private void onBallBounce() {
        if(trajectoryIndex < trajectoryCount){
            trajectoryIndex++;
        }
        // First touchdown: an out or fault ball ends the point, and the guard on pointEnded plays
        // the bounce sound only once. On the serve (shotCount 1) it also starts the speed readout.
        if(trajectoryIndex == 1){
            if(rallyState == 2 || rallyState == 3){
                if (!pointEnded) {
                    playSound(0,1);
                }                
                pointEnded = true;
            }
            if(shotCount == 1){
                speedVisible = true;
            }
        }else if(trajectoryIndex == 2){
            // A second touchdown of a ball in play (state 0, or 4 after an early return) ends the
            // point and cancels the receiver's planned contact, so a late stroke cannot hit.
            if(rallyState == 0 || rallyState == 4){
                pointEnded = true;
                if(shotPlanned[currentSide]){
                    shotPlanned[currentSide] = false;
                }
            }
        }
    }

    /**
     * Euclidean distance, rounded down by integerSqrt. The squares are computed in int, so each
     * coordinate difference must stay under 46341 hundredths (463 px).
     */
    private int distance(int x1,int y1,int x2,int y2) {
        return integerSqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
    }

    /**
     * Bit-by-bit square root, rounded down. k runs over the even powers of two from 2^28 down, and
     * each pass decides one bit of the result while subtracting from i. Starting at 2^28 covers
     * inputs up to 2^30 - 1. For example, 30 gives 5, since 25 ≤ 30 < 36.
     */
    public static int integerSqrt(int i) {
        int j = 0;
        for(int k = 0x10000000; k != 0; k >>= 2){
            int l = j + k;
            j >>= 1;
            if(l <= i){
                i -= l;
                j += k;
            }
        }
        return j;
    }

    /**
     * The opponent for this round is the rank index roundOpponents[tournament][round]; tournament
     * 0, round 4 gives 7. The human serves first from serveSide 1, and all points and games clear.
     */
    private void startNextMatch() {
        rankIndex[1] = roundOpponents[selectedTournament][roundIndex];
        servingSide = 0;
        currentSide = 0;
        previousSide = 1;
        serveSide = 1;
        gameNumber = 1;
        gamePoints[1] = 0;
        gamePoints[0] = 0;
        setGames[1] = 0;
        setGames[0] = 0;
        resetPoint();
        placePlayers();
    }

    /**
     * The old server becomes previousSide and the new server is the side the ball starts with.
     */
    private void swapServer() {
        previousSide = servingSide;
        servingSide = servingSide == 0 ? (byte) 1 : (byte) 0;
        currentSide = servingSide;
    }

    /**
     * Mode 0 credits one point after a rally. Mode 1 credits a decided game to whoever has more
     * points in it; on equal points it goes to the opponent.
     */
    private void updateScore(int mode) {
        if(mode == 0){
            // A first fault (rallyState 3 with faultCount 1) scores nothing, so the point is
            // replayed with a second serve.
            if(rallyState != 3 || faultCount >= 2){
                // rallyState 0 means the ball ended in play (a second touchdown or leaving the
                // area), so the last hitter, previousSide, wins. Any error state gives the point
                // to currentSide, the side the ball was sent to.
                if(rallyState == 0){
                    gamePoints[previousSide]++;
                    if(previousSide == 0){
                        // The human earns pointsTable[tournament][0] rank points for each of its
                        // first four points in a game, and later deuce points earn nothing.
                        if(gamePoints[previousSide] <= 4){
                            rankPoints += pointsTable[selectedTournament][0];
                        }
                        playSound(8,1);
                    }else{
                        playSound(9,1);
                    }
                }else{
                    gamePoints[currentSide]++;
                    if(currentSide == 0){
                        if(gamePoints[currentSide] <= 4){
                            rankPoints += pointsTable[selectedTournament][0];
                        }
                        playSound(8,1);
                    }else{
                        playSound(9,1);
                    }
                }
                // Match and break point are flagged after a point once someone has 3 or more
                // points; with the draw option on, someone must also lead. It is match point when
                // a side one game short of gamesPerSet leads or ties the game.
                if((drawEnabled == 0 && (gamePoints[0] >= 3 || gamePoints[1] >= 3)) ||
                (drawEnabled == 1 && 
                (gamePoints[0] >= 3 || gamePoints[1] >= 3) && Math.abs(gamePoints[0] - gamePoints[1]) >= 1)){
                    if(setGames[0] == gamesPerSet - 1 && gamePoints[0] >= gamePoints[1] || setGames[1] == gamesPerSet - 1 && gamePoints[0] <= gamePoints[1]){
                        matchPoint = true;
                    }else if(gamePoints[(servingSide+1)%2] > gamePoints[servingSide]){
                        // Break point is when the receiver, (servingSide + 1) % 2, leads the
                        // current game.
                        breakPoint = true;
                    }
                }
            }
        }else{
            if(gamePoints[0] > gamePoints[1]){
                setGames[0]++;
            }else{
                setGames[1]++;
            }
        }
    }

    /**
     * Chooses serveSide for the next point. Mode 0 alternates it unless the point was a first
     * fault. Mode 1, for a new game, sets 1 when the human serves and 0 otherwise. Mode 2, for
     * game 11, uses the point total mod 6: 0, 1 and 4 give side 1, and 2, 3 and 5 give side 0.
     */
    private void updateServeRule(int mode) {
        if(mode == 0){
            if(rallyState != 3 || faultCount >= 2){
                serveSide = serveSide == 0 ? 1 : 0;
            }
        }else if(mode == 1){
            if(servingSide == 0){
                serveSide = 1;
            }else{
                serveSide = 0;
            }
        }else if((gamePoints[0]  + gamePoints[1]) % 6 == 1 || 
        (gamePoints[0] + gamePoints[1]) % 6 == 4 || (gamePoints[0] + gamePoints[1]) % 6 == 0){
            serveSide = 1;
        }else{
            serveSide = 0;
        }
    }

    /**
     * Resets everything point-scoped. Score, games and the serving side survive it.
     */
    private void resetPoint() {
        // faultCount survives only a first fault, so that the second serve's fault can count as
        // the double fault.
        if(rallyState != 3 || faultCount >= 2){
            faultCount = 0;
        }
        currentSide = servingSide;
        previousSide = (currentSide == 0 ? (byte) 1 : (byte) 0);
        rallyState = 0;
        ballLanded = false;
        ballOutDone = false;
        shotCount = 0;
        opponentReturning = false;
        // -10000 hundredths parks both ball points 100 px off-screen until the next toss places
        // them.
        ballShadowX = -10000;
        ballShadowY = -10000;
        ballX = -10000;
        ballY = -10000;
        actionFrame[0] = 0;
        actionFrame[1] = 0;
        pointEnded = false;
        rallyEnded = false;
        gameBreak = false;
        stateTimer = 0;
        aceBonus = false;
        powerBarVisible = false;
        if(breakPoint){
            breakPoint = false;
        }
        if(matchPoint){
            matchPoint = false;
        }
        speedVisible = false;
        speedTimer = 0;
        moveUpHeld = false;
        moveLeftHeld = false;
        forehandLeftHeld = false;
        forehandCenterHeld = false;
        forehandRightHeld = false;
        backhandLeftHeld = false;
        backhandCenterHeld = false;
        backhandRightHeld = false;
        globeLeftHeld = false;
        globeRightHeld = false;
        moveDownHeld = false;
        moveRightHeld = false;
        sideHold = 0;
    }

    /**
     * Places both players for the serve. When servingSide differs from serveSide, the human starts
     * in column 6 plus 0 to 2 columns (x 7800, 9100 or 10400) and the opponent near the left.
     * Otherwise the sides swap: the human starts on the left and the opponent's target is column 6
     * onward.
     */
    private void placePlayers() {
        if((servingSide == 0 && serveSide == 1) || (servingSide == 1 && serveSide == 0)){
            playerX[0] = (courtGeometry[0][0] + 6 * courtGeometry[0][2]) * 100 + courtGeometry[0][2] * 100 * (Math.abs(random.nextInt()) % 3);
            playerX[1] = (courtGeometry[1][0] + (courtLimits[courtIndex][0] + 1) * courtGeometry[1][2]) * 100 + courtGeometry[1][2] * 100;
            opponentTargetPos = (short)( (courtGeometry[1][0] + (courtLimits[courtIndex][0] + 1) * courtGeometry[1][2]) * 100 + courtGeometry[1][2] * 100 * (Math.abs(random.nextInt()) % 3));
        }else if((servingSide == 0 && serveSide == 0) || (servingSide == 1 && serveSide == 1)){
            playerX[0] = (courtGeometry[0][0] + (courtLimits[courtIndex][0] + 1) * courtGeometry[0][2]) * 100 + courtGeometry[0][2] * 100 * (Math.abs(random.nextInt()) % 3);
            playerX[1] = (courtGeometry[1][0] + 6 * courtGeometry[1][2]) * 100 + courtGeometry[1][2] * 100;
            opponentTargetPos = (short)( (courtGeometry[1][0] + 6 * courtGeometry[1][2]) * 100 + courtGeometry[1][2] * 100 * (Math.abs(random.nextInt()) % 3));
        }
        // Both start two rows from their reference rows. The human is at (93 + 24 + 6) * 100 =
        // 12300 and the opponent at (57 - 16) * 100 = 4100, with courtGeometry as initialised
        // below.
        playerY[0] = (courtGeometry[0][1] - courtGeometry[0][3] * 2 + 6) * 100;
        playerY[1] = (courtGeometry[1][1] - courtGeometry[1][3] * 2) * 100;
        opponentStartX = playerX[1];
        opponentStartY = playerY[1];
    }

    /**
     * For screen 4 the server stands ready (2) and the receiver waits (5); for screen 5 the server
     * starts the toss (4). Callers set these before setScreen, so the next frame already sees
     * them.
     */
    private void setServeStates(int nextScreen) {
        if(nextScreen == 4){
            if(servingSide == 0){
                setPlayerAction(0,2);
                setPlayerAction(1,5);
            }else{
                setPlayerAction(0,5);
                setPlayerAction(1,2);
            }
        }else if(nextScreen == 5){
            if(servingSide == 0){
                setPlayerAction(0,4);
                setPlayerAction(1,5);
            }else{
                setPlayerAction(1,4);
                setPlayerAction(0,5);
            }
        }
    }

    /**
     * Won tournaments have status 2. The menus use this count to tell a new profile (0), an
     * ongoing one (1 to 5) and a finished one (6).
     */
    private int countWonTournaments() {
        int won = 0;
        for(int i = 0; i < 6; i++){
            if(tournamentStatus[i] == 2){
                won++;
            }
        }
        return won;
    }

    /**
     * Every state change goes through here. It sets the action, restarts its frame count and marks
     * the drawn frame unknown, after applying a few redirects and side effects by target state.
     */
    private void setPlayerAction(int playerIndex,int actionId) {
        switch(actionId){
            // Entering a sideways serve step hides the raised ball point.
            case 0:
            case 1:
                ballShadowX = -10000;
                ballShadowY = -10000;
                break;
            // The power bar is drawn 10 px to the right of the server's feet.
            case 3:
                powerBarX = playerX[servingSide] + 1000;
                powerBarY = playerY[servingSide];
                break;
            case 5:
                // Where courtSurface is 1, stopping or reversing after more than 7 frames of
                // running turns into a slide (14 going left, 15 going right) instead. turnAfterSlide
                // records whether a run in the opposite direction should follow.
                if(courtSurface[selectedTournament] == 1 && actionState[playerIndex] == 6 && actionFrame[playerIndex] > 7){
                    turnAfterSlide[playerIndex] = false;
                    // The recursive call sets state 14 directly, because states 14 and 15 have no
                    // redirect rules of their own.
                    setPlayerAction(playerIndex,14);
                    return;
                }
                if(courtSurface[selectedTournament] == 1 && actionState[playerIndex] == 7 && actionFrame[playerIndex] > 7){
                    turnAfterSlide[playerIndex] = false;
                    setPlayerAction(playerIndex,15);
                    return;
                }
                break;
            case 6:
                if(courtSurface[selectedTournament] == 1 && actionState[playerIndex] == 7 && actionFrame[playerIndex] > 7){
                    turnAfterSlide[playerIndex] = true;
                    setPlayerAction(playerIndex,15);
                    return;
                }
                break;
            case 7:
                if(courtSurface[selectedTournament] == 1 && actionState[playerIndex] == 6 && actionFrame[playerIndex] > 7){
                    turnAfterSlide[playerIndex] = true;
                    setPlayerAction(playerIndex,14);
                    return;
                }
                break;
        }
        actionState[playerIndex] = actionId;
        actionFrame[playerIndex] = 0;
        // The player drawers add a sprite's x nudge only when the drawn frame index changes, so -1
        // makes the first frame of the new action apply its nudge.
        lastFrameIndex[playerIndex] = -1;
    }

    /**
     * Used during serve setup. A key mapped to 2 starts stepping toward smaller x (0), and 5
     * toward larger x (1). The move restarts only when the direction differs from currentMove, so
     * holding one direction just continues.
     */
    private void startHeldMove(int currentMove,int key) {
        if(key == 2){
            if(currentMove != 0){
                setPlayerAction(0,0);
            }
        }else if(key == 5){
            if(currentMove != 1){
                setPlayerAction(0,1);
            }
        }
    }

    /**
     * Only in the idle and move states (5 to 9). Each held direction moves the human moveSpeed *
     * 100 * 4 = 800 hundredths (8 px) sideways or 400 vertically per frame.
     */
    private void updateHumanInput() {
        if(actionState[0] >= 5 && actionState[0] <= 9){
            actionFrame[0]++;
            if(moveLeftHeld){
                // actionState is assigned directly rather than through setPlayerAction, so the
                // frame count keeps running across direction changes and the slide test can see a
                // long run.
                playerX[0] -= moveSpeed[rankIndex[0]] * 100 * 4;
                if(actionState[0] != 6){
                    // Reversing a run toward larger x on a surface-1 court goes straight into a
                    // slide, whatever the run's length.
                    if(courtSurface[selectedTournament] == 1 && actionState[0] == 7){
                        turnAfterSlide[0] = true;
                        setPlayerAction(0,15);
                    }else{
                        actionState[0] = 6;
                    }
                }
            }
            if(moveRightHeld){
                playerX[0] += moveSpeed[rankIndex[0]] * 100 * 4;
                if(actionState[0] != 7){
                    if(courtSurface[selectedTournament] == 1 && actionState[0] == 6){
                        turnAfterSlide[0] = true;
                        setPlayerAction(0,14);
                    }else{
                        actionState[0] = 7;
                    }
                }
            }
            // Upward movement stops at y 9100, the same limit run() enforces after each frame.
            if(moveUpHeld && playerY[0] >= 9100){
                playerY[0] -= moveSpeed[rankIndex[0]] * 100 * 2;
                if(actionState[0] != 8){
                    actionState[0] = 8;
                }
            }
            if(moveDownHeld){
                playerY[0] += moveSpeed[rankIndex[0]] * 100 * 2;
                if(actionState[0] != 9){
                    actionState[0] = 9;
                }
            }
        }
    }

    /**
     * Hold counters cap at 7 for forehand and backhand and at 9 for globes. planShot turns them
     * into depth and speed. sideHold counts frames of any left or right stroke key.
     */
    private void updateHoldCounters() {
        // Releasing every key of a group resets its counter to 0 on the next frame.
        if(!forehandLeftHeld && !forehandCenterHeld && !forehandRightHeld){
            forehandHold = 0;
        }else if(forehandHold < 7){
            forehandHold++;
        }
        if(!backhandLeftHeld && !backhandCenterHeld && !backhandRightHeld){
            backhandHold = 0;
        }else if(backhandHold < 7){
            backhandHold++;
        }
        if(!globeLeftHeld && !globeRightHeld){
            globeHold = 0;
        }else if(globeHold < 9){
            globeHold++;
        }
        // sideHold grows without a cap while any left or right stroke key is held, and resets to 0
        // otherwise. chooseTarget reads it as 2 * sideHold / 3 columns of sideways aim.
        if(forehandLeftHeld || backhandLeftHeld || globeLeftHeld){
            sideHold++;
        }else if(forehandRightHeld || backhandRightHeld || globeRightHeld){
            sideHold++;
        }else{
            sideHold = 0;
        }
    }

    // Height of the ball above the ground at a step of the current segment (parabola).
    private int computeBallHeight(int step) {
        // Linear fall from the starting height (startHeight) plus a parabola that peaks at
        // arcHeight halfway along the segment. With 6 steps, start 4000 and peak 100, step 3 gives
        // 4000*3/6 + 4*100*3*3/36 = 2000 + 100 = 2100. Step 6 gives 0, and that zero is what makes
        // updateBallTrajectory call onBallBounce. Steps past the end would go negative, so they
        // clamp to 0.
        int height = startHeight[trajectoryIndex] * (segmentCount[trajectoryIndex] - step)/segmentCount[trajectoryIndex] + 4 * arcHeight[trajectoryIndex] * step * (segmentCount[trajectoryIndex] - step) / (segmentCount[trajectoryIndex] * segmentCount[trajectoryIndex]);
        if(height < 0){
            height = 0;
        }
        return height;
    }

    /**
     * Advances the ball one step per frame along its planned segments, detecting touchdowns, the
     * net and the far limit, and then animates the ball settling.
     */
    private void updateBallTrajectory() {
        // The ball is frozen while a server is still in its toss frames (human up to 9, opponent
        // up to 10), because the toss code positions it during those frames.
        if((actionState[0] == 4 && actionFrame[0] <= 9) || (actionState[1] == 4 && actionFrame[1] <= 10)){
            return;
        }
        // In flight, the height is taken at the current step before moving, so a step with height
        // 0 is drawn on the ground and then counted as a touchdown.
        if(!ballLanded && !ballOutDone){
            ballHeight = computeBallHeight(segmentLength[trajectoryIndex]);
            ballX += stepX[trajectoryIndex];
            ballY += stepY[trajectoryIndex];
            // The ball passes freely unless it is a net ball (rallyState 1, or a fault with
            // shotDirection -1). A net ball travels only until it reaches the net line y 7600 from
            // the hitter's side, and then drops into the else branch.
            if((rallyState != 1 && (rallyState != 3 || shotDirection != -1)) || ((currentSide != 1 || ballY - 7600 > 0) && (currentSide != 0 || ballY - 7600 < 0))){
                // y 2600 is the far limit. A ball reaching it is pinned there and switches to the
                // settle animation through ballOutDone.
                if(ballY <= 2600){
                    ballY = 2600;
                    ballShadowX = ballX;
                    ballShadowY = ballY - ballHeight;
                    bounceTimer = 0;
                    ballOutDone = true;
                }else{
                    ballShadowX = ballX;
                    ballShadowY = ballY - ballHeight;
                    segmentLength[trajectoryIndex]++;
                    // A height of exactly 0 means the segment is finished; computeBallHeight clamps
                    // negatives to 0.
                    if(ballHeight == 0){
                        onBallBounce();
                    }
                }
            }else{
                // ball stopped by the net
                if(currentSide == 1){
                    // The ball rests on the hitter's side of the net: 7600 when the human hit
                    // toward the opponent, 7200 when the opponent hit toward the human.
                    ballY = 7600;
                }else if(currentSide == 0){
                    ballY = 7200;
                }
                ballShadowX = ballX;
                ballShadowY = ballY - ballHeight;
                bounceTimer = 0;
                ballLanded = true;
                // A netted serve ends the point at once; a netted rally ball ends it when the
                // settle timer runs out.
                if(rallyState == 3){
                    pointEnded = true;
                }
                playSound(0,1);
            }
        }else{
            // After touching down at the net or the far limit, the raised point follows
            // ballDropTable entries 1 to 19 as heights in pixels. On frame 20 the arc is cleared
            // and the point ends.
            bounceTimer++;
            if(bounceTimer < 20){
                ballShadowY = ballY - ballDropTable[bounceTimer] * 100;
            }else{
                arcHeight[trajectoryIndex] = 0;
                pointEnded = true;
            }
        }
    }

    /**
     * Opponent movement. previousSide 1 means the opponent has just hit, so it walks back toward
     * opponentStartX/Y: 200 in x and 100 in y per frame, stopping within 500 in x and 100 in y.
     * Running left or right (6 or 7) takes priority over vertical steps (8 toward smaller y, 9
     * toward larger).
     */
    private void updateOpponentAI() {
        if(previousSide == 1){
            if(playerX[previousSide] > opponentStartX + 500){
                actionFrame[previousSide]++;
                playerX[previousSide] -= moveSpeed[rankIndex[previousSide]] * 100;
                if(playerY[previousSide] > opponentStartY + 100){
                    playerY[previousSide] -= moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 6){
                        setPlayerAction(previousSide,6);
                    }
                }else if(playerY[previousSide] < opponentStartY - 100){
                    playerY[previousSide] += moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 6){
                        setPlayerAction(previousSide,6);
                    }
                }else{
                    if(actionState[previousSide] != 6){
                        setPlayerAction(previousSide,6);
                    }
                }
            }else if(playerX[previousSide] < opponentStartX - 500){
                actionFrame[previousSide]++;
                playerX[previousSide] += moveSpeed[rankIndex[previousSide]] * 100;
                if(playerY[previousSide] > opponentStartY + 100){
                    playerY[previousSide] -= moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 7){
                        setPlayerAction(previousSide,7);
                    }
                }else if(playerY[previousSide] < opponentStartY - 100){
                    playerY[previousSide] += moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 7){
                        setPlayerAction(previousSide,7);
                    }
                }else{
                    if(actionState[previousSide] != 7){
                        setPlayerAction(previousSide,7);
                    }
                }
            }else{
                actionFrame[previousSide]++;
                if(playerY[previousSide] > opponentStartY + 100){
                    playerY[previousSide] -= moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 8){
                        setPlayerAction(previousSide,8);
                    }
                }else if(playerY[previousSide] < opponentStartY - 100){
                    playerY[previousSide] += moveSpeed[rankIndex[previousSide]] * 100/2;
                    if(actionState[previousSide] != 9){
                        setPlayerAction(previousSide,9);
                    }
                }else{
                    if(actionState[previousSide] != 5){
                        setPlayerAction(previousSide,5);
                    }
                }
            }
        }else{
            // When the ball is coming to the opponent, it chases the predicted contact point with
            // a dead zone of 1000 in x, but only while isBallInReach holds. Otherwise it stands
            // idle and lets the ball go.
            if(currentSide == 1){
                if(actionState[currentSide] >= 5 && actionState[currentSide] <= 9){
                    actionFrame[currentSide]++;
                    // isBallInReach may also force shotCount to 100 here, which weakens the
                    // opponent's next shot in chooseShotOutcome.
                    if(isBallInReach(playerX[1],playerY[1])){
                        if(playerX[currentSide] > predictedX + 1000){
                            playerX[currentSide] -= moveSpeed[rankIndex[currentSide]] * 100;
                            if(playerY[currentSide] > predictedY + 100){
                                playerY[currentSide] -= moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 6){
                                    setPlayerAction(currentSide,6);
                                }
                            }else if(playerY[currentSide] < predictedY - 100){
                                playerY[currentSide] += moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 6){
                                    setPlayerAction(currentSide,6);
                                }
                            }else{
                                if(actionState[currentSide] != 6){
                                    setPlayerAction(currentSide,6);
                                }
                            }
                        }else if(playerX[currentSide] < predictedX - 1000){
                            playerX[currentSide] += moveSpeed[rankIndex[currentSide]] * 100;
                            if(playerY[currentSide] > predictedY + 100){
                                playerY[currentSide] -= moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 7){
                                    setPlayerAction(currentSide,7);
                                }
                            }else if(playerY[currentSide] < predictedY - 100){
                                playerY[currentSide] += moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 7){
                                    setPlayerAction(currentSide,7);
                                }
                            }else{
                                if(actionState[currentSide] != 7){
                                    setPlayerAction(currentSide,7);
                                }
                            }
                        }else{
                            if(playerY[currentSide] > predictedY + 100){
                                playerY[currentSide] -= moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 8){
                                    setPlayerAction(currentSide,8);
                                }
                            }else if(playerY[currentSide] < predictedY - 100){
                                playerY[currentSide] += moveSpeed[rankIndex[currentSide]] * 100/2;
                                if(actionState[currentSide] != 9){
                                    setPlayerAction(currentSide,9);
                                }
                            }else{
                                if(actionState[currentSide] != 5){
                                    setPlayerAction(currentSide,5);
                                }
                            }
                        }
                    }else{
                        if(actionState[currentSide] != 5){
                            setPlayerAction(currentSide,5);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues a stroke. The planners pass the current counter value as step, so
     * processPendingShots, called next in the same frame, starts the stroke at once. length
     * becomes strokeLength, the frames until contact.
     */
    private void setPendingShot(int shotType,int playerIndex,int step,int length,boolean flag) {
        pendingShot[playerIndex] = shotType;
        pendingShotStep[playerIndex] = step;
        // The saved position is where the stroke states measure their correction toward the
        // predicted point.
        strokeLength[playerIndex] = length;
        savedPlayerX[playerIndex] = playerX[playerIndex];
        savedPlayerY[playerIndex] = playerY[playerIndex];
        shotPlanned[playerIndex] = flag;
        // After a planned stretch (type 1 with contact) the stroke runs 3 frames after its base
        // duration; otherwise it runs 5.
        if(shotType == 1 && flag){
            strokeFrames[playerIndex] = 3;
        }else{
            strokeFrames[playerIndex] = 5;   
        }
    }

    /**
     * Queues a human stroke so that contact lands on the frame the ball reaches the predicted
     * point.
     */
    private void planHumanShot() {
        // It needs a stroke key held, nothing already queued and the ball live.
        if((!forehandLeftHeld && !forehandCenterHeld && !forehandRightHeld && !backhandLeftHeld && !backhandCenterHeld && !backhandRightHeld && !globeLeftHeld && !globeRightHeld) || pendingShot[0] != -1 || rallyState != 0){
            return;
        }
        // Only when the ball is coming to the human. When the ball two steps ahead is at least
        // 2000 high, the high-ball stroke (type 2) is used: a real hit when the counter is 2 short
        // of predictedCell, and a swing that misses when the counter is already on it.
        if(currentSide == 0){
            if(computeBallHeight(segmentLength[trajectoryIndex] + 2) >= 2000){
                if(isPlayerInRange(0,playerX[0],playerY[0])){
                    if(segmentLength[0] + segmentLength[1] == predictedCell){
                        setPendingShot(2,0,segmentLength[0] + segmentLength[1],2,false);
                    }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 2)){
                        setPendingShot(2,0,segmentLength[0] + segmentLength[1],2,true);
                    }
                }else if(segmentLength[0] + segmentLength[1] == predictedCell){
                    setPendingShot(2,0,segmentLength[0] + segmentLength[1],2,false);
                }
            }else if(isNearBall(0,playerX[0],playerY[0])){
                // Normal stroke: the counter's distance to predictedCell (4, 3, 2 or 1 frames)
                // becomes strokeLength, so contact arrives exactly on time. For example, at
                // predictedCell - 3 a length-3 stroke hits three frames later. Reaching the cell
                // itself is too late, and the swing misses.
                if(segmentLength[0] + segmentLength[1] == predictedCell){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],2,false);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 4)){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],4,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 3)){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],3,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 2)){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],2,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 1)){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],1,true);
                }
            }else if(isBallReachable(0,playerX[0],playerY[0])){
                // Just out of close range, a stretch (type 1) with contact is possible only one
                // frame before the ball arrives.
                if(segmentLength[0] + segmentLength[1] == (predictedCell - 1)){
                    setPendingShot(1,0,segmentLength[0] + segmentLength[1],1,true);
                }
            }else if(segmentLength[0] + segmentLength[1] == predictedCell){
                // Out of every window, pressing as the ball arrives gives a missed swing: a normal
                // one within 15 px of the ball, a stretch otherwise.
                if(Math.abs(playerX[0] - ballX) < 1500){
                    setPendingShot(0,0,segmentLength[0] + segmentLength[1],1,false);
                }else{
                    setPendingShot(1,0,segmentLength[0] + segmentLength[1],1,false);
                }
            }
        }
    }

    /**
     * Mirror of planHumanShot for the opponent, which needs no held key. Its high-ball threshold
     * is 1800 instead of 2000.
     */
    private void planOpponentShot() {
        if(rallyState != 0){
            return;
        }
        if(currentSide == 1){
            if(computeBallHeight(segmentLength[trajectoryIndex] + 2) >= 1800){
                if(isPlayerInRange(1,playerX[1],playerY[1])){
                    if(segmentLength[0] + segmentLength[1] == predictedCell){
                        setPendingShot(2,1,segmentLength[0] + segmentLength[1],2,false);
                    }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 2)){
                        setPendingShot(2,1,segmentLength[0] + segmentLength[1],2,true);
                    }
                }else if(segmentLength[0] + segmentLength[1] == predictedCell){
                    setPendingShot(2,1,segmentLength[0] + segmentLength[1],2,false);
                }
            }else if(isNearBall(1,playerX[1],playerY[1])){
                // After a human ace attempt, the opponent can only swing on the arrival frame,
                // which is always a miss.
                if(aceBonus){
                    if(segmentLength[0] + segmentLength[1] == predictedCell){
                        setPendingShot(0,1,segmentLength[0] + segmentLength[1],2,false);
                    }
                }else if(segmentLength[0] + segmentLength[1] == predictedCell){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],2,false);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 4)){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],4,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 3)){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],3,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 2)){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],2,true);
                }else if(segmentLength[0] + segmentLength[1] == (predictedCell - 1)){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],1,true);
                }
            }else if(isBallReachable(1,playerX[1],playerY[1])){
                if(segmentLength[0] + segmentLength[1] == (predictedCell - 1)){
                    setPendingShot(1,1,segmentLength[0] + segmentLength[1],1,true);
                }
            }else if(segmentLength[0] + segmentLength[1] == predictedCell && isBallInReach(playerX[1],playerY[1])){
                // The final missed swing also needs isBallInReach, and its normal/stretch split
                // uses 1000 instead of 1500.
                if(Math.abs(playerX[1] - ballX) < 1000){
                    setPendingShot(0,1,segmentLength[0] + segmentLength[1],1,false);
                }else{
                    setPendingShot(1,1,segmentLength[0] + segmentLength[1],1,false);
                }
            }
        }
    }

    /**
     * Turns a queued shot into a stroke state. Each choice has a pair of states: the first when
     * the predicted point is at or left of the player, the second when it is to the right.
     */
    private void processPendingShots() {
        for(int playerIndex = 0; playerIndex < 2; playerIndex++){
            if(pendingShot[playerIndex] != -1 && segmentLength[0] + segmentLength[1] == (pendingShotStep[playerIndex])){
                switch(pendingShot[playerIndex]){
                    case 0:
                        // The human's stroke follows the held key group: 7/8/9 give 18 or 19, * 0
                        // # give 20 or 21, and 1/3 give 22 or 23.
                        if(playerIndex == 0){
                            if(forehandCenterHeld || forehandRightHeld || forehandLeftHeld){
                                if(playerX[playerIndex] - predictedX >= 0){
                                    setPlayerAction(playerIndex,18);
                                }else{
                                    setPlayerAction(playerIndex,19);
                                }
                            }else if(backhandLeftHeld || backhandCenterHeld || backhandRightHeld){
                                if(playerX[playerIndex] - predictedX >= 0){
                                    setPlayerAction(playerIndex,20);
                                }else{
                                    setPlayerAction(playerIndex,21);
                                }
                            }else if(globeLeftHeld || globeRightHeld){
                                if(playerX[playerIndex] - predictedX >= 0){
                                    setPlayerAction(playerIndex,22);
                                }else{
                                    setPlayerAction(playerIndex,23);
                                }
                            }
                        }else{
                            // The opponent's normal stroke depends on the human's depth zone. In
                            // zone 0 it plays 22/23 with chance volleyChances[rank][1] out of 101,
                            // otherwise 18/19. In zone 2 it plays 18/19 with chance
                            // volleyChances[rank][0], otherwise 20/21. At rank 16 ({100, 20}) zone
                            // 2 always gives 18/19 and zone 0 gives 22/23 on 21 of 101 rolls.
                            int k = Math.abs(random.nextInt()) % 101;
                            if(courtZone(0) == 0){
                                if(k <= volleyChances[rankIndex[playerIndex]][1]){
                                    if(playerX[playerIndex] - predictedX >= 0){
                                        setPlayerAction(playerIndex,22);
                                    }else{
                                        setPlayerAction(playerIndex,23);
                                    }
                                }else{
                                    if(playerX[playerIndex] - predictedX >= 0){
                                        setPlayerAction(playerIndex,18);
                                    }else{
                                        setPlayerAction(playerIndex,19);
                                    }
                                }
                            }else if(courtZone(0) == 2){
                                if(k <= volleyChances[rankIndex[playerIndex]][0]){
                                    if(playerX[playerIndex] - predictedX >= 0){
                                        setPlayerAction(playerIndex,18);
                                    }else{
                                        setPlayerAction(playerIndex,19);
                                    }
                                }else{
                                    if(playerX[playerIndex] - predictedX >= 0){
                                        setPlayerAction(playerIndex,20);
                                    }else{
                                        setPlayerAction(playerIndex,21);
                                    }
                                }
                            }else{
                                if(playerX[playerIndex] - predictedX >= 0){
                                    setPlayerAction(playerIndex,18);
                                }else{
                                    setPlayerAction(playerIndex,19);
                                }
                            }
                        }
                        break;
                    // Type 1 becomes a stretch stroke (25 or 26), whose movement and contact run
                    // in run().
                    case 1:
                        if(playerX[playerIndex] - predictedX >= 0){
                            setPlayerAction(playerIndex,25);
                        }else{
                            setPlayerAction(playerIndex,26);
                        }
                        break;
                    // Type 2 becomes the high-ball stroke (24), which has no left/right variant.
                    case 2:
                        setPlayerAction(playerIndex,24);
                        break;
                }
                // Clearing the slot stops the second pass of the per-player loop, and later
                // frames, from restarting the stroke.
                pendingShot[playerIndex] = -1;
            }
        }
    }

    /**
     * Runs on the UI thread while run() is updating the game. Only the serve-key handling on
     * screen 4 takes the canvas lock.
     */
    public void keyPressed(int k) {
        // After mapping, 1 is up, 6 down, 2 left, 5 right and 8 select; -6 and -7 are the left and
        // right soft keys. -5 is also accepted as select or back on most screens.
        k = mapKey(k);
        switch(screen){
            default: 
                break;
            // Title screen: the left soft key opens the main menu, and select or the right soft
            // key goes straight to the tournament menu.
            case 1:
                if(k == -6){
                    setScreen(2);
                    playSound(1,1);
                }else if(k == 8 || k == -7 || k == -5){
                    menuStage = 0;
                    setScreen(14);
                    playSound(1,1);
                }
                break;
            // Main menu: the cursor wraps over six rows (0 to 5), and the left soft key or select
            // opens the highlighted row.
            case 2:
                if(k == 1){
                    menuCursor--;
                    if(menuCursor < 0){
                        menuCursor = 5;
                    }
                    playSound(3,1);
                }else if(k == 6){
                    menuCursor++;
                    if(menuCursor > 5){
                        menuCursor = 0;
                    }
                    playSound(3,1);
                }else if(k == 8 || k == - 6){
                    switch(menuCursor){
                        case 0:
                            menuStage = 0;
                            setScreen(14);
                            playSound(1,1);
                            break;
                        case 1:
                            setScreen(10);
                            playSound(1,1);
                            break;
                        case 2:
                            setScreen(11);
                            playSound(1,1);
                            break;
                        case 3:
                            setScreen(12);
                            playSound(1,1);
                            break;
                        case 4:
                            setScreen(13);
                            playSound(1,1);
                            break;
                        case 5:
                            exitGame();
                            break;
                    }
                }else if(k == -7 || k == -5){
                    setScreen(1);
                }
                break;
            // Any key ends the match intro on the next frame.
            case 3:
                stateTimer = 20;
                break;
            // lastKey is read by the game thread (startHeldMove, chooseTarget). The pause keys
            // switch to the pause menu, but the serve logic below still runs for this press.
            case 4:
                lastKey = (byte)k;
                if(k == -7 || k == -5){
                    setScreen(15);
                }
                // The first 7/8/9 press raises the power bar and the second serves. Serve strength
                // is whatever the bar showed on its last painted frame. The game thread steps the
                // same states, so both hold the canvas's lock.
                synchronized(this){
                    if(actionState[0] == 2){
                        if(k == 55 || k == 56 || k == 57){
                            ballShadowX = -10000;
                            setPlayerAction(0,3);
                        }
                    }else if(actionState[0] == 3 && (k == 55 || k == 56 || k == 57)){
                        setServeStates(5);
                        setScreen(5);
                        break;
                    }
                }
                // Left and right are latched for the rally. resetPoint clears them at the start of
                // each point, so they carry from serve setup into the rally.
                switch(k){
                    case 2:
                        moveLeftHeld = true;
                        break;
                    case 5:
                        moveRightHeld = true;
                }
                // Together with lastKey, this lets the serve states keep stepping while the key is
                // down.
                anyKeyHeld = true;
                break;
            // Rally: each mapped key latches its movement or stroke flag until keyReleased clears
            // it. The game thread reads these flags every frame.
            case 5: 
                if(k == -7 || k == -5){
                    setScreen(15);
                }
                lastKey = (byte)k;
                switch(k){
                    case 1:
                        moveUpHeld = true;
                        break;
                    case 2:
                        moveLeftHeld = true;
                        break;
                    case 5:
                        moveRightHeld = true;
                        break;
                    case 6:
                        moveDownHeld = true;
                        break;
                    case 55:
                        forehandLeftHeld = true;
                        break;
                    case 56:
                        forehandCenterHeld = true;
                        break;
                    case 57:
                        forehandRightHeld = true;
                        break;
                    case 42:
                        backhandLeftHeld = true;
                        break;
                    // '0', '#', '1' and '3' are raw key codes (48, 35, 49, 51) that mapKey passes
                    // through unchanged, just like 55 to 57 and 42.
                    case '0':
                        backhandCenterHeld = true;
                        break;
                    case '#':
                        backhandRightHeld = true;
                        break;
                    case '1':
                        globeLeftHeld = true;
                        break;
                    case '3':
                        globeRightHeld = true;
                        break;
                }
                anyKeyHeld = true;
                break;
            // Lost match: the left soft key opens the pause menu. Select replays the same round
            // (roundIndex unchanged) by restarting the match and reopening the tournament menu at
            // its current stage.
            case 6:
                if(k == -6){
                    setScreen(15);
                    playSound(1,1);
                }else if(k == 8 || k == -7 || k == -5){
                    startNextMatch();
                    stateTimer = 0;
                    setScreen(14);
                    playSound(1,1);
                }
                break;
            // Match won: move to the next round and reopen the tournament menu for its opponent.
            case 7:
                if(k == 8 || k == -7 || k == -5){
                    roundIndex++;
                    startNextMatch();
                    stateTimer = 0;
                    setScreen(14);
                    playSound(1,1);
                }
                break;
            // Tournament won: the left soft key opens the pause menu. Select picks the next
            // selectable tournament after the current one (wrapping past 5) and opens the picker;
            // with all six won, it shows the final screen instead.
            case 8:
                if(k == -6){
                    setScreen(15);
                    playSound(1,1);
                }else if(k == 8 || k == -7 || k == -5){
                    if(countWonTournaments() < 6){
                        do{
                            selectedTournament++;
                            if(selectedTournament > 5){
                                selectedTournament = 0;
                            }
                        }while(tournamentStatus[selectedTournament] != 1);
                        menuStage = 1;
                        stateTimer = 0;
                        setScreen(14);
                        playSound(1,1);
                    }else if(countWonTournaments() ==6){
                        stateTimer = 0;
                        setScreen(9);
                    }
                }
                break;
            // The final screen accepts a key only after 50 frames, so its staged animation can't
            // be skipped.
            case 9:
                if(k == 8 || k == -7 || k == -5){
                    if(stateTimer > 50){
                        stateTimer = 0;
                        setScreen(1);
                    }
                }
                break;
            // Help pages wrap both ways between 0 and maxHelpPage.
            case 10:
                if(k == 2){
                    if(helpPage > 0){
                        helpPage--;
                    }else if(helpPage == 0){
                        helpPage = maxHelpPage;
                    }
                }else if(k == 5){
                    if(helpPage < maxHelpPage){
                        helpPage++;
                    }else if(helpPage == maxHelpPage){
                        helpPage = 0;
                    }
                }else if(k == 8 || k == -7 || k == -5){
                    setScreen(16);
                    playSound(1,1);
                }
                break;
            case 11:
                if(k == 8 || k == -7 || k == -5){
                    setScreen(16);
                    playSound(1,1);
                }
                break;
            // Sound option: left or right flips soundEnabled between 0 and 1. Turning sound on
            // plays the click, and turning it off makes playSound stay silent.
            case 12:
                if(k == 2){
                    soundEnabled--;
                    if(soundEnabled < 0){
                        soundEnabled = 1;
                    }
                    playSound(3,1);
                }else if(k == 5){
                    soundEnabled++;
                    if(soundEnabled > 1){
                        soundEnabled = 0;
                    }
                    playSound(3,1);
                }else if(k == 8 || k == -7 || k == -5){
                    // The setting is saved on leaving the screen, along with points and tournament
                    // status.
                    saveRecords();
                    setScreen(16);
                    playSound(1,1);
                }
                break;
            case 13:
                if(k == 8 || k == -7 || k == -5){
                    setScreen(16);
                    playSound(1,1);
                }
                break;
            // Tournament menu stages: 0 new or continue, 1 tournament picker, 2 games and draw
            // options, 3 opponent card, 4 confirmation before wiping progress.
            case 14:
                switch(menuStage){
                    case 0:
                        // The toggle works only when there is progress to continue (1 to 5
                        // tournaments won).
                        if(k == 1 || k == 6){
                            if(countWonTournaments() > 0 && countWonTournaments() < 6){
                                newGameSelected = !newGameSelected;
                                playSound(3,1);
                            }
                        }else if(k == 8 || k == -6){
                            // New Game with saved progress asks for confirmation first (stage 4).
                            // Otherwise the menu moves to stage 1 with the next selectable
                            // tournament after the current one, at round 0.
                            if(newGameSelected && countWonTournaments() > 0){
                                menuStage = 4;
                                playSound(1,1);
                            }else{
                                // The loop also ends when all six are won, because then no status
                                // is 1.
                                menuStage++;
                                do{
                                    selectedTournament++;
                                    if(selectedTournament > 5){
                                        selectedTournament = 0;
                                    }
                                }while(tournamentStatus[selectedTournament] != 1 && countWonTournaments() < 6);
                                roundIndex = 0;
                                playSound(1,1);
                            }
                        }else if(k == -7 || k == -5){
                            // Back leaves through setScreen(16); the click is skipped when that
                            // lands on the title screen.
                            setScreen(16);
                            if(screen != 1){
                                playSound(1,1);
                            }
                        }
                        break;
                    // Picker: left and right cycle through tournaments with status 1 only,
                    // wrapping at both ends.
                    case 1:
                        if(k == 2){
                            do{
                                selectedTournament--;
                                if(selectedTournament < 0){
                                    selectedTournament = 5;
                                }
                            }while(tournamentStatus[selectedTournament] != 1);
                            playSound(3,1);
                        }else if(k == 5){
                            do{
                                selectedTournament++;
                                if(selectedTournament > 5){
                                    selectedTournament = 0;
                                }
                            }while(tournamentStatus[selectedTournament] != 1);
                            playSound(3,1);
                        }else if(k == 8 || k == -6){
                            stateTimer = 0;
                            menuStage++;
                            playSound(1,1);
                        }else if((k == -7 || k == -5) && prevScreen != 8){
                            // Back is disabled when the picker was reached from the tournament-won
                            // screen (8), the same case in which drawTournamentSelect hides the
                            // back label.
                            menuStage--;
                            playSound(1,1);
                        }
                        break;
                    // Options: up and down move between Games (0) and Draw (1). Left and right
                    // change the value, with games per set wrapping between 1 and maxGamesPerSet
                    // (6) and draw toggling 0/1.
                    case 2:
                        if(k == 1){
                            optionCursor--;
                            if(optionCursor < 0){
                                optionCursor = 1;
                            }
                            playSound(3,1);
                        }else if(k == 6){
                            optionCursor++;
                            if(optionCursor > 1){
                                optionCursor = 0;
                            }
                            playSound(3,1);
                        }else if(k == 2){
                            switch(optionCursor){
                                default: 
                                    break;
                                case 0:
                                    gamesPerSet--;
                                    if(gamesPerSet < 1){
                                        gamesPerSet = maxGamesPerSet;
                                    }
                                    break;
                                case 1:
                                    drawEnabled--;
                                    if(drawEnabled < 0){
                                        drawEnabled = 1;
                                    }
                                    break;
                            }
                            playSound(3,1);
                        }else if(k == 5){
                            switch(optionCursor){
                                default: 
                                    break;
                                case 0:
                                    gamesPerSet++;
                                    if(gamesPerSet > maxGamesPerSet){
                                        gamesPerSet = 1;
                                    }
                                    break;
                                case 1:
                                    drawEnabled++;
                                    if(drawEnabled > 1){
                                        drawEnabled = 0;
                                    }
                                    break;
                            }
                            playSound(3,1);
                        }
                        // Confirming sets up the match state with startNextMatch before the
                        // opponent card is shown, so the card reads this round's rankIndex[1].
                        if(k == 8 || k == -6){
                            startNextMatch();
                            menuStage++;
                            playSound(1,1);
                        }else if((k == -7 || k == -5) && prevScreen != 6){
                            // Back is disabled when the options were reached after a lost match
                            // (prevScreen 6).
                            menuStage--;
                            playSound(1,1);
                        }
                        break;
                    // Opponent card: confirm starts the match intro. Back is disabled after a lost
                    // or won match, when the card is shown for the next match.
                    case 3:
                        if(k == 8 || k == -6){
                            setScreen(3);
                            playSound(1,1);
                        }else if((k == -7 || k == -5) && (prevScreen != 6 && prevScreen != 7)){
                            menuStage--;
                            playSound(1,1);
                        }
                        break;
                    // The left soft key confirms the wipe: points reset to 0, tournaments 0 and 1
                    // become selectable and 2 to 5 unavailable, and the reset is saved at once.
                    // Select or the right soft key cancels back to stage 0.
                    case 4:
                        if(k == -6){
                            points = 0;
                            rankPoints = points;
                            updateRank();
                            for(int i1 = 0; i1 < 2; i1++){
                                tournamentStatus[i1] = 1;
                            }
                            for(int j1 = 2; j1 < 6; j1++){
                                tournamentStatus[j1] = 0;
                            }
                            saveRecords();
                            menuStage = 1;
                            do{
                                selectedTournament++;
                                if(selectedTournament > 5){
                                    selectedTournament = 0;
                                }
                            }while(tournamentStatus[selectedTournament] != 1 && countWonTournaments() < 6);
                            roundIndex = 0;
                            playSound(1,1);
                        }else if(k == 8 || k == -7 || k == -5){
                            menuStage = 0;
                            playSound(1,1);
                        }
                        break;
                }
                break;
            // Pause menu: row 0 resumes through setScreen(16), rows 1 to 4 open the same pages as
            // the main menu, and row 5 leaves to the title screen.
            case 15:
                if(k == 1){
                    pauseCursor--;
                    if(pauseCursor < 0){
                        pauseCursor = 5;
                    }
                    playSound(3,1);
                }else if(k == 6){
                    pauseCursor++;
                    if(pauseCursor > 5){
                        pauseCursor = 0;
                    }
                    playSound(3,1);
                }else if(k == 8 || k == -6){
                    switch(pauseCursor){
                        case 0:
                            setScreen(16);
                            playSound(1,1);
                            break;
                        case 1:
                            setScreen(10);
                            playSound(1,1);
                            break;
                        case 2:
                            setScreen(11);
                            playSound(1,1);
                            break;
                        case 3:
                            setScreen(12);
                            playSound(1,1);
                            break;
                        case 4:
                            setScreen(13);
                            playSound(1,1);
                            break;
                        case 5:
                            setScreen(1);
                            break;
                    }
                }else if(k == -7 || k == -5){
                    setScreen(16);
                    playSound(1,1);
                }
                break;
        }
    }

    public void keyReleased(int k) {
        // anyKeyHeld reflects only the latest press or release, so releasing any key clears it
        // even if another key is still down.
        anyKeyHeld = false;
        switch(mapKey(k)){
            default:
                break;
            case 1:
                moveUpHeld = false;
                break;
            case 2:
                moveLeftHeld = false;
                break;
            case 5:
                moveRightHeld = false;
                break;
            case 6:
                moveDownHeld = false;
                break;
            case 55:
                forehandLeftHeld = false;
                break;
            case 56:
                forehandCenterHeld = false;
                break;
            case 57:
                forehandRightHeld = false;
                break;
            case 42:
                backhandLeftHeld = false;
                break;
            case '0':
                backhandCenterHeld = false;
                break;
            case '#':
                backhandRightHeld = false;
                break;
            case '1':
                globeLeftHeld = false;
                break;
            case '3':
                globeRightHeld = false;
                break;
        }
        // A human who is running or stepping returns to idle once no direction is held; repaint
        // shows this without waiting for the next frame.
        switch(actionState[0]){
            default: 
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                if(!moveLeftHeld && !moveRightHeld && !moveUpHeld && !moveDownHeld){
                    setPlayerAction(0,5);
                    repaint();
                }
                break;
        }
    }

    // Maps key codes to game actions; digits stay as key codes except 2, 4, 6 and 5/8.
    private int mapKey(int i) {
        // Negative codes are device keys. Those whose MIDP game action is FIRE (8) become 8, the
        // soft keys -6 and -7 pass through, and the other negatives become their game action (UP
        // 1, LEFT 2, RIGHT 5, DOWN 6).
        if(i < 0 && getGameAction(i) == 8){
            return 8;
        }
        if(i == -6){
            return -6;
        }
        if(i == -7){
            return -7;
        }
        if(i < 0){
            return getGameAction(i);
        }
        // Digit keys 2, 4 and 6 (codes 50, 52, 54) act as UP, LEFT and RIGHT on every screen.
        if(i == 50){
            return 1;
        }
        if(i == 52){
            return 2;
        }
        if(i == 54){
            return 5;
        }
        // In menus 8 (56) is DOWN and 5 (53) is FIRE. During play 5 becomes DOWN, and 8 stays raw
        // so it can serve as the centre forehand key.
        if(screen != 4 && screen != 5){
            if(i == 56){
                return 6;
            } 
            if(i == 53){
                return 8;
            }
        }else if(i == 53){
            return 6;
        }
        return i;
    }

    /**
     * Dispatches on screen and only draws. Screens 2 and 15 share the menu drawer, 4 and 5 the
     * match scene, and 14 chooses its drawer by menuStage. directGraphics comes from the loading
     * screen's paint and is reused for later screens.
     */
    public void paint(Graphics g) {
        switch(screen){
            case 0:
                drawLoadingScreen(g);
                break;
            case 1:
                drawTitleScreen(g);
                break;
            case 2:
            case 15:
                drawMenu(g);
                break;
            case 3:
                drawMatchIntro(g,directGraphics);
                break;
            case 4:
            case 5:
                drawGameScene(g,directGraphics);
                break;
            case 6:
                drawLostScreen(g,directGraphics);
                break;
            case 7:
                drawWonScreen(g,directGraphics);
                break;
            case 8:
                drawChampionScreen(g);
                break;
            case 9:
                drawWinnerScreen(g);
                break;
            case 10:
                drawHelpPage(g);
                break;
            case 11:
                drawRecordsScreen(g);
                break;
            case 12:
                drawOptionsScreen(g,directGraphics);
                break;
            case 13:
                drawAboutScreen(g);
                break;
            case 14:
                switch(menuStage){
                    case 0:
                        drawNewGameMenu(g);
                        break;
                    case 1:
                        drawTournamentSelect(g,directGraphics);
                        break;
                    case 2:
                        drawGameOptions(g,directGraphics);
                        break;
                    case 3:
                        drawOpponentCard(g);
                        break;
                    case 4:
                        drawWipeWarning(g);
                        break;
                }
                break;
        }
    }

    /**
     * The loading screen is the first one painted, so it is where directGraphics is obtained.
     */
    private void drawLoadingScreen(Graphics g) {
        directGraphics = DirectUtils.getDirectGraphics(g);
        // The bar is loadProgress * 110 / 40 px wide, capped at 110. After the 10 sounds it is 27
        // px. Player frames (+13), opponent frames (+12) and UI sprites (+9) bring the count to
        // 44, which passes the cap and fills the bar.
        int i = (loadProgress * 110)/40;
        if(i > 110){
            i = 110;
        }
        g.setColor(0xffffff);
        g.fillRect(0,0,screenWidth,screenHeight);
        try {
            // The logo is loaded, drawn and dropped on every paint, with a gc request, so no image
            // stays in memory between frames. Most menu sprites follow the same pattern through
            // loadImage and releaseImage.
            logoImage = Image.createImage("/image/com2us.png");
        }
        catch(Exception ex) {
        }
        g.drawImage(logoImage,64,55,topCenterAnchor);
        logoImage = null;
        System.gc();
        g.setColor(0x000000);
        g.setFont(smallPlainFont);
        g.drawString("Loading....",7,screenHeight - 35,topLeftAnchor);
        g.drawRect(9,screenHeight-25,111,15);
        g.setColor(255,0,0);
        g.fillRect(10,screenHeight-24,i,14);
    }

    /**
     * Striped backdrop over rows 0 to 127: rows with y % 4 == 0 get the dark colour, rows with y %
     * 4 == 2 the lighter one, and odd rows keep what was already drawn.
     */
    private void drawBackground(Graphics g) {
        for (int i = 0; i < 128; i++) {
            if (i % 4 == 0) {
                g.setColor(0x34223e);
                g.drawRect(0, i, screenWidth,1);
            } else if (i % 4 == 2) {
                g.setColor(0x4d3a4e);
                g.drawRect(0, i, screenWidth,1);
            }
        }
    }

    /**
     * The two title images are loaded just for this paint and released right after.
     */
    private void drawTitleScreen(Graphics g) {
        g.fillRect(0,0,screenWidth,screenHeight);
        loadImage(23);
        g.drawImage(sprites[23],screenWidth/2, 30, topCenterAnchor);
        releaseImage(23);
        loadImage(32);
        g.drawImage(sprites[32],screenWidth/2,screenHeight-25, topCenterAnchor);
        releaseImage(32);
        drawSoftKeys(g, 0);
    }

    /**
     * The same six rows serve the main menu (cursor menuCursor) and the pause menu (cursor
     * pauseCursor), where row 0 reads menuItems[6] instead of Play. The highlighted row is green
     * and the rest yellow, 15 px apart from y 10.
     */
    private void drawMenu(Graphics g) {
        drawBackground(g);
        for (int k = 0; k < 6; k++) {
            if (k == menuCursor && screen == 2) {
                g.setColor(0, 255, 0);
            } else if(k == pauseCursor && screen == 15){
                g.setColor(0, 255, 0);
            }else{
                g.setColor(0xf7ef0a);
            }
            if(k == 0 && screen == 15){
                g.drawString(menuItems[6], screenWidth/2, (15 * k) + 10 ,topCenterAnchor);
            }else{
                g.drawString(menuItems[k], screenWidth/2, (15 * k) + 10 ,topCenterAnchor);
            }
        }
        drawSoftKeys(g, 2);
    }

    /**
     * The selected row is green. Continue is greyed out when there is nothing to continue (0 or 6
     * tournaments won), which matches the rule keyPressed uses for toggling.
     */
    private void drawNewGameMenu(Graphics g) {
        drawHeader(g, 0);
        g.setFont(mediumBoldFont);
        if (newGameSelected) {
            g.setColor(0, 255, 0);
        } else {
            g.setColor(0xf7ef0a);
        }
        g.drawString("New Game     ", screenWidth/2, 49, topCenterAnchor);
        if (countWonTournaments() == 0 || countWonTournaments() == 6) {
            g.setColor(12632256);
        } else if (newGameSelected) {
            g.setColor(0xf7ef0a);
        } else {
            g.setColor(0, 255, 0);
        }
        g.drawString("Continue ", screenWidth/2, 79, topCenterAnchor);
        drawSoftKeys(g, 2);
    }

    // Splits text into lines that fit the width; '&' forces a line break, '~' is a removable break point.
    public static String[] wrapText(Font font ,String s, int i) {
        // Starting capacity is three lines per screen-width of text, at least 10; it doubles
        // whenever it fills.
        int j = s.length();
        int k = (font.stringWidth( s ) / i) * 3;
        if ( k < 10 ) k = 10;
        String as[] = new String[k];
        int l = 0;
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        // i2 is the next forced break, or the text length if there is none. k1 ends the current
        // word and l1 the next one.
        int i2 = s.indexOf('&');
        if ( -1 == i2 ) i2 = j;
        // Each pass extends the line by one word. A line is emitted when a break is forced or when
        // the next word would no longer fit the width.
        do{
            int k2 = s.indexOf("~", k1 + 1);
            k1 = s.indexOf(' ', k1 + 1);
            if (-1 == k1) {
                k1 = j;
            }
            if ((k2 != -1) && (k2 < k1)) {
                k1 = k2;
            }
            if (-1 != k1) {
                k2 = s.indexOf("~", k1 + 1);
                l1 = s.indexOf(' ', k1 + 1);
                if (-1 == l1) {
                    l1 = j;
                }
                if ((k2 != -1) && (k2 < l1)) {
                    l1 = k2;
                }
                if (i2 != j) {
                    k2 = s.indexOf('&', k1 + 1);
                    if (k2 < l1) {
                        l1 = k2;
                    }
                }
            }
            if (i2 <= k1) {
                l = 1;
                k1 = i2;
                i2 = s.indexOf('&', i2 + 1);
                if (-1 == i2) {
                    i2 = j;
                }
            }
            // If even the current word overflows, k1 backs off character by character until the
            // piece fits within width - 10, and the next line resumes from the split. Otherwise
            // the line ends at the word, and one '~' in it is dropped.
            if (1 == l || i < font.substringWidth(s,j1,l1 - j1)) {
                l = 0;
                if (i < font.substringWidth(s,j1,k1 - j1)) {
                    do {
                        k1--;
                    } while (i - 10 < font.substringWidth(s,j1,k1 - j1));
                    as[i1] = s.substring(j1,k1);
                    k1--;
                } else {
                    as[i1] = s.substring(j1,k1);
                    int l2 = as[i1].indexOf('~');
                    if (l2 != -1) {
                        as[i1] = as[i1].substring(0,l2) + as[i1].substring(l2 + 1);
                    }
                }
                i1++;
                // Growth copies the filled lines into a new array twice the size.
                if (i1 >= k) {
                    String as1[] = new String[k];
                    System.arraycopy(as,0,as1,0,k);
                    k *= 2;
                    as = new String[k];
                    System.arraycopy(as1,0,as,0,as1.length);
                    as1 = null;
                }
                k1++;
                j1 = k1;
            }
        }while (k1 < j);
        // The result is trimmed to the lines actually produced, so helpLines.length is the real
        // line count.
        String as2[] = new String[i1];
        System.arraycopy(as,0,as2,0,i1);
        return as2;
    }
    
    /**
     * Shows eight wrapped lines per page starting at helpPage * 8; the last page may be shorter.
     * Rows start at y 19, one font height apart, with the page number at the bottom.
     */
    private void drawHelpPage(Graphics g) {
        int last;
        drawHeader(g, 1);
        g.setFont(monoSmallFont);
        g.setColor(16777215);
        int first = helpPage * 8;
        if ((first + 8) >= helpLineCount) {
            last = helpLineCount;
        } else {
            last = first + 8;
        }
        for (int j = first; j < last; j++) {
            g.drawString(helpLines[j], 6, 19 + (monoSmallFont.getHeight() * (j % 8)), 0);
        }
        g.drawString("< " + (helpPage + 1) + " >", screenWidth/2, (screenHeight - 2) - monoSmallFont.getHeight(), topCenterAnchor);
        drawSoftKeys(g, 1);
    }

    /**
     * The human's profile: portrait sprite 20, the name for player index 17, saved points, current
     * rank position (rankIndex[0] + 1) and one trophy per won tournament.
     */
    private void drawRecordsScreen(Graphics g) {
        drawHeader(g, 2);
        g.setColor(0xf7ef0a);
        g.fillRect(6, 25, 35, 35);
        loadImage(20);
        g.drawImage(sprites[20], 22,43, imageAnchor);
        releaseImage(20);
        loadImage(26);
        drawImageClipped(g, sprites[26], 59, 22, 5, 5, 5, 0);
        drawImageClipped(g, sprites[26], 59, 53, 5, 5, 5, 0);
        drawImageClipped(g, sprites[26], 6, 74, 5, 5, 5, 0);
        drawImageClipped(g, sprites[26], 6, 93, 5, 5, 5, 0);
        releaseImage(26);
        g.setFont(monoSmallFont);
        g.setColor(0xf7ef0a);
        g.drawString("Name:  ", 68, 20, topLeftAnchor);
        g.drawString("Points", 68,51, topLeftAnchor);
        g.drawString("Position in the ranking:", 12,72, topLeftAnchor);
        g.drawString("Trophy ", 12,91, topLeftAnchor);
        g.setColor(16777215);
        // Index 17 in the name tables is the human; indices 0 to 16 are opponents by rank.
        g.drawString(playerFirstName(17), 68, 29, topLeftAnchor);
        g.drawString(playerLastName(17), 74, 38,topLeftAnchor);
        g.drawString("" + points, 90, 60, topCenterAnchor);
        g.drawString("Position  " + (rankIndex[0] + 1), 19, 82,topLeftAnchor);
        int j = 0;
        for (int k = 0; k < 6; k++) {
            if (tournamentStatus[k] == 2) {
                j++;
            }
        }
        
        // Trophies (sprite 30) are placed 20 px apart from x 6.
        for (int l = 0; l < j; l++) {
            loadImage(30);
            g.drawImage(sprites[30], 6 + (20 * l), 103, topLeftAnchor);
            releaseImage(30);
        }

        drawSoftKeys(g, 1);
    }

    /**
     * Sprite 25 is drawn plain at x 20 and mirrored at x 101, on either side of the Yes/No value.
     */
    private void drawOptionsScreen(Graphics g, DirectGraphics directgraphics) {
        drawHeader(g, 3);
        loadImage(25);
        g.drawImage(sprites[25], 20, 60, topLeftAnchor);
        drawSpriteDirect(g, directgraphics, 25, 101, 60,5,9, 0, 0);
        releaseImage(25);
        g.setFont(mediumBoldFont);
        g.setColor(0xf7ef0a);
        g.drawString("Sound ", screenWidth/2, 50, topCenterAnchor);
        g.drawString(soundEnabled == 0 ? "No" : "Yes", screenWidth/2, 70, topCenterAnchor);
        drawSoftKeys(g, 1);
    }

    /**
     * Contact text, then the logo, which is loaded and released as on the loading screen.
     */
    private void drawAboutScreen(Graphics g) {
        drawHeader(g, 4);
        g.setFont(smallPlainFont);
        g.setColor(0xffffff);
        g.drawString("E-mail", screenWidth/2,30, topCenterAnchor);
        g.drawString("support@bluefin.example", screenWidth/2, 45, topCenterAnchor);
        g.drawString("Homepage", screenWidth/2, 60, topCenterAnchor);
        g.drawString("www.bluefin.example", screenWidth/2, 75, topCenterAnchor);
        try {
            logoImage = Image.createImage("/image/com2us.png");
        } catch (Exception exception) {
        }
        g.drawImage(logoImage, 10, 90, topLeftAnchor);
        logoImage = null;
        System.gc();
        drawSoftKeys(g, 1);
    }

    /**
     * Tournament picker: header 5, the same pair of sprite 25 copies (plain and mirrored) as the
     * options screen, and the selected tournament's name.
     */
    private void drawTournamentSelect(Graphics g, DirectGraphics directgraphics) {
        drawHeader(g, 5);
        loadImage(25);
        g.drawImage(sprites[25], 15, 68, topLeftAnchor);
        releaseImage(25);
        g.setFont(smallPlainFont);
        g.setColor(0xffffff);
        // Tournaments 0 and 1 are headed by tourneyNames[7] and [8], the others by [6]; the
        // tournament's own name follows below.
        if (selectedTournament < 2) {
            g.drawString(tourneyNames[7], 64, 50, topCenterAnchor);
            g.drawString(tourneyNames[8], 64, 65, topCenterAnchor);
            g.drawString(tourneyNames[selectedTournament], screenWidth/2, 80,topCenterAnchor);
        } else {
            g.drawString(tourneyNames[6], 64, 58, topCenterAnchor);
            g.drawString(tourneyNames[selectedTournament], screenWidth/2, 72, topCenterAnchor);
        }
        loadImage(25);
        drawSpriteDirect(g, directgraphics, 25, 109, 68, 5,9, 0, 0);
        releaseImage(25);
        // The back label is hidden (layout 3) when arriving from the tournament-won screen, where
        // keyPressed disables back.
        if (prevScreen != 8) {
            drawSoftKeys(g, 2);
        } else {
            drawSoftKeys(g, 3);
        }
        g.setFont(mediumPlainFont);
    }

    /**
     * The active option (optionCursor) is green. Games shows gamesPerSet and Draw shows No/Yes,
     * each framed by sprite 25 and its mirror.
     */
    private void drawGameOptions(Graphics g, DirectGraphics directgraphics) {
        drawHeader(g, 6);
        g.setFont(mediumBoldFont);
        if (optionCursor == 0) {
            g.setColor(0, 255, 0);
            g.drawString("Games ", (screenWidth/2) + 5,29,topCenterAnchor);
            g.setColor(0xf7ef0a);
            g.drawString("Draw   ", screenWidth/2, 79,topCenterAnchor);
        } else {
            g.setColor(0xf7ef0a);
            g.drawString("Games ", (screenWidth/2) + 5, 29, topCenterAnchor);
            g.setColor(0, 255, 0);
            g.drawString("Draw   ", screenWidth/2, 79, topCenterAnchor);
        }
        g.setColor(0xffffff);
        loadImage(25);
        g.drawImage(sprites[25], (screenWidth/2) - 35, 49, topCenterAnchor);
        g.drawString("" + gamesPerSet, 35,46, topLeftAnchor);
        g.drawString("game[s] ", 55,46, topLeftAnchor);
        drawSpriteDirect(g, directgraphics, 25,(screenWidth/2) - 18, 49, 5,9, 0, 0);
        g.drawImage(sprites[25], (screenWidth/2) - 20, 97, topCenterAnchor);
        g.drawString(drawEnabled == 0 ? "No" : "Yes", screenWidth/2, 93,topCenterAnchor);
        drawSpriteDirect(g, directgraphics, 25,(screenWidth/2) + 18, 97, 5,9, 0, 0);
        releaseImage(25);
        // The back label is hidden after a lost match (prevScreen 6), matching keyPressed.
        if (prevScreen != 6) {
            drawSoftKeys(g, 2);
        } else {
            drawSoftKeys(g, 3);
        }
    }

    /**
     * Opponent card for rankIndex[1]: portrait sprite 3 + rank, name, country, rank position and
     * the won/lost record from careerRecords.
     */
    private void drawOpponentCard(Graphics g) {
        drawHeader(g, 7);
        g.setColor(0xf7ef0a);
        g.fillRect(6, 25, 35, 35);
        // Opponent portraits are sprites 3 to 19, one per rank index.
        loadImage(3 + rankIndex[1]);
        g.drawImage(sprites[3 + rankIndex[1]], 25, 43, imageAnchor);
        releaseImage(3 + rankIndex[1]);
        loadImage(26);
        if (rankIndex[1] == 16 || rankIndex[1] == 4 || rankIndex[1] == 3) {
            drawImageClipped(g, sprites[26], 45, 22, 5, 5, 5, 0);
        } else {
            drawImageClipped(g, sprites[26], 45, 22, 5, 5, 5, 0);
        }
        drawImageClipped(g, sprites[26], 45, 53, 5,5, 5, 0);
        drawImageClipped(g, sprites[26], 6, 74, 5, 5, 5, 0);
        drawImageClipped(g, sprites[26], 6, 94, 5, 5, 5, 0);
        releaseImage(26);
        g.setFont(monoSmallFont);
        g.setColor(0);
        if (rankIndex[1] == 16 || rankIndex[1] == 4 || rankIndex[1] == 3) {
            g.drawString("Name:  ", 54,20, topLeftAnchor);
        } else {
            g.drawString("Name:  ",54,20, topLeftAnchor);
        }
        g.drawString("Nationality: ", 54,50,topLeftAnchor);
        g.drawString("Position in the ranking:", 13,71,topLeftAnchor);
        g.drawString("Individual matches:   ", 13,91,topLeftAnchor);
        g.setColor(0xf7ef0a);
        if (rankIndex[1] == 16 || rankIndex[1] == 4 || rankIndex[1] == 3) {
            g.drawString("Name:  ", 54, 19, topLeftAnchor);
        } else {
            g.drawString("Name:  ", 54, 19,topLeftAnchor);
        }
        g.drawString("Nationality: ",54, 50,topLeftAnchor);
        g.drawString("Position in the ranking:", 13,71,topLeftAnchor);
        g.drawString("Individual matches:   ", 13,90,topLeftAnchor);
        g.setColor(0xffffff);
        if (rankIndex[1] == 16 || rankIndex[1] == 4 || rankIndex[1] == 3) {
            g.drawString(playerFirstName(rankIndex[1]), 76,28, topCenterAnchor);
            g.drawString(playerLastName(rankIndex[1]), 86, 37,topCenterAnchor);
        } else {
            g.drawString(playerFirstName(rankIndex[1]), 76,28,topCenterAnchor);
            g.drawString(playerLastName(rankIndex[1]), 86,37, topCenterAnchor);       
        }
        g.setFont(smallPlainFont);
        g.setColor(0xffffff);
        // countryNames and careerRecords are both indexed by the opponent's rank.
        g.drawString(countryNames[rankIndex[1]], 54,60,topLeftAnchor);
        g.drawString("Position  " + (rankIndex[1] + 1), 16, 81,topLeftAnchor);
        g.drawString(careerRecords[rankIndex[1]][0] + "won/ " + careerRecords[rankIndex[1]][1] + "lost ", 16,100,topLeftAnchor);
        // The back label is hidden after a lost or won match, when the card comes before a rematch
        // or the next round.
        if (prevScreen != 6 && prevScreen != 7) {
            drawSoftKeys(g, 2);
        } else {
            drawSoftKeys(g, 3);
        }
    }

    /**
     * Confirmation text for wiping progress, with layout 8 labels for the two soft keys that
     * keyPressed stage 4 accepts.
     */
    private void drawWipeWarning(Graphics g) {
        drawHeader(g, 0);
        g.setColor(0xffffff);
        g.setFont(mediumBoldFont);
        g.drawString("If you start a ", 64, 18, topCenterAnchor);
        g.drawString("new game, all   ", 64, 34, topCenterAnchor);
        g.drawString("saved data   ", 64, 50,topCenterAnchor);
        g.drawString("will be lost.Are", 64, 66,topCenterAnchor);
        g.drawString("you sure you", 64,82, topCenterAnchor);
        g.drawString("want todo that?", 64,98, topCenterAnchor);
        drawSoftKeys(g,8);
    }

    /**
     * Court background with the two portraits side by side and the round name above.
     */
    private void drawMatchIntro(Graphics g, DirectGraphics directgraphics) {
        drawCourt(g, directgraphics);
        g.setColor(0xf7ef0a);
        g.fillRect(28, 78, 27, 32);
        if (sprites[20] == null) {
            loadImage(20);
        }
        loadImage(20);
        g.drawImage(sprites[20],30, 80,topLeftAnchor);
        releaseImage(20);
        g.setColor(0xf7ef0a);
        g.fillRect(75, 78, 27, 32);
        loadImage(3 + rankIndex[1]);
        g.drawImage(sprites[3 + rankIndex[1]], 80, 80, topLeftAnchor);
        releaseImage(3 + rankIndex[1]);
        // Each text is drawn with a one-pixel black outline so it stays readable over the court.
        drawOutlinedText(g, roundName(roundIndex),64, 50, 0xffffff, 0, topCenterAnchor, mediumBoldFont);
        drawOutlinedText(g, "-",64, 90, 0xffffff, 0, topCenterAnchor, mediumBoldFont);
    }

    /**
     * Maps roundIndex 0 to 4 to its label; any other value gives an empty string.
     */
    private String roundName(int round) {
        if (round == 0) {
            return "1st round";
        }
        if (round == 1) {
            return "2nd round";
        }
        if (round == 2) {
            return "3rd round";
        }
        if (round == 3) {
            return "Semifinals ";
        }
        if (round == 4) {
            return "Final";
        } else {
            return "";
        }
    }

    /**
     * Final frame of the lost match, with the players where they stopped and a banner on top.
     */
    private void drawLostScreen(Graphics g, DirectGraphics directgraphics) {
        drawCourt(g, directgraphics);
        drawOpponentPlayer(g, directgraphics);
        drawHumanPlayer(g, directgraphics);
        drawOutlinedText(g, "YOU LOST   ", screenWidth/2, (screenHeight/2) - 5, 16777215, 0, topCenterAnchor, largeBoldFont);
        drawSoftKeys(g, 7);
    }

    /**
     * Same layout as the lost screen with the won banner; layout 5 shows only the right label.
     */
    private void drawWonScreen(Graphics g, DirectGraphics directgraphics) {
        drawCourt(g, directgraphics);
        drawOpponentPlayer(g, directgraphics);
        drawHumanPlayer(g, directgraphics);
        drawOutlinedText(g, "YOU WON   ", screenWidth/2, (screenHeight/2) - 5, 16777215, 0, topCenterAnchor, largeBoldFont);
        drawSoftKeys(g, 5);
    }

    /**
     * Court background, then black bands across the top 26 px and from y 80 down, leaving a strip
     * for the trophy sprite 31. setClip restores the full 128 × 128 area first.
     */
    private void drawChampionScreen(Graphics g) {
        drawCourtLines(g);
        drawNetImage(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth,26);
        g.fillRect(0, 80, screenWidth,screenHeight - 80);
        // A full 128 × 128 clip is restored because the court drawers may have left a smaller one.
        g.setClip(0, 0, 128, 128);
        g.setColor(0, 255, 0);
        g.setFont(mediumBoldFont);
        g.drawString("Congrats!  ", 3,10,topLeftAnchor);
        loadImage(31);
        g.drawImage(sprites[31], screenWidth - 57, 27, topLeftAnchor);
        releaseImage(31);
        g.setColor(16777215);
        g.setFont(smallPlainFont);
        g.drawString("Your new     ", screenWidth/2, 89, topCenterAnchor);
        g.drawString("position:  " + (rankIndex[0] + 1), screenWidth/2, 98, topCenterAnchor);
        g.setFont(mediumBoldFont);
        g.setColor(0xf7ef0a);
        g.drawString("Winner ", 7, 45, topLeftAnchor);
        drawSoftKeys(g, 4);
    }

    /**
     * Staged by stateTimer, which run() counts to 60. Frames 0 to 27 add a trophy every 4 frames,
     * up to 6. Frames 28 to 47 show a congratulation, and later frames show the title text.
     */
    private void drawWinnerScreen(Graphics g) {
        drawCourtLines(g);
        drawNetImage(g);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth,26);
        g.fillRect(0, 80, screenWidth,screenHeight - 80);
        g.setClip(0, 0, 128, 128);
        loadImage(31);
        g.drawImage(sprites[31],screenWidth - 57, 27, topLeftAnchor);
        releaseImage(31);
        if (stateTimer >= 0 && stateTimer <= 27) {
            for (int j = 0; j < (stateTimer / 4); j++) {
                loadImage(30);
                g.drawImage(sprites[30],3 + (20 * j), screenHeight - 36, topLeftAnchor);
                releaseImage(30);
            }

        } else if (stateTimer >= 0 && stateTimer <= 47) {
            g.setColor(0, 0xff, 0);
            g.setFont(mediumBoldFont);
            g.drawString("Congrats!  ", screenWidth/2, screenHeight - 43, topCenterAnchor);
        } else {
            g.setColor(16777215);
            g.setFont(mediumBoldFont);
            g.drawString("You are  ", screenWidth/2, screenHeight - 46, topCenterAnchor);
            g.drawString("the WorldChampion", screenWidth/2, screenHeight - 32, topCenterAnchor);
        }
        g.setFont(mediumBoldFont);
        g.setColor(0xf7ef0a);
        g.drawString("Winner ", 7, 45,topLeftAnchor);
        drawSoftKeys(g, 5);
    }

    /**
     * Indexed by rank for opponents (0 to 16) and by 17 for the human; any other value gives an
     * empty string.
     */
    private String playerFirstName(int index) {
        switch (index) {
            case 0:
                return "Andre";
            case 1:
                return "Alberto";
            case 2:
                return "Mick";
            case 3:
                return "Emillio";
            case 4:
                return "Richard";
            case 5:
                return "Henry";
            case 6:
                return "Pascal";
            case 7:
                return "Eugene";
            case 8:
                return "Nuno";
            case 9:
                return "Peter";
            case 10:
                return "Jurgen";
            case 11:
                return "Sae Ran";
            case 12:
                return "Ovi";
            case 13:
                return "Odd";
            case 14:
                return "Marcelo";
            case 15:
                return "Jan";
            case 16:
                return "Leandro";
            case 17:
                return "Robert";
        }
        return "";
    }

    /**
     * Uses the same indexing as playerFirstName.
     */
    private String playerLastName(int index) {
        switch (index) {
            case 0:
                return "Agassi";
            case 1:
                return "Garcia";
            case 2:
                return "Crow";
            case 3:
                return "Montegro";
            case 4:
                return "Hoffman";
            case 5:
                return "Coste";
            case 6:
                return "Krijger";
            case 7:
                return "Bruno";
            case 8:
                return "Matos";
            case 9:
                return "Keller";
            case 10:
                return "Debo";
            case 11:
                return "Chay";
            case 12:
                return "Dogar";
            case 13:
                return "Johansson";
            case 14:
                return "Padilla";
            case 15:
                return "Zatloukal";
            case 16:
                return "Martinez";
            case 17:
                return "Lewis";
        }
        return "";
    }

    /**
     * The drawing order gives the depth: the far (opponent) player goes under the net, the ball
     * goes over it, the near (human) player goes over the ball, and the overlays come last.
     */
    private void drawGameScene(Graphics g, DirectGraphics directgraphics) {
        drawCourt(g, directgraphics);
        drawOpponentPlayer(g, directgraphics);
        drawNetImage(g);
        drawBall(g);
        drawHumanPlayer(g, directgraphics);
        drawPowerBar(g);
        drawSpeedReadout(g);
        drawScoreBoard(g);
    }

    /**
     * Draws the court and its surroundings. The surface colour comes from drawCourtLines, and two
     * sprite layouts alternate by game.
     */
    private void drawCourt(Graphics g, DirectGraphics directgraphics) {
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        drawCourtLines(g);
        // The condition picks between two dressings of the sides. One draws sprites 2 and 27
        // plainly on the left and right; the other draws them mirrored on the opposite sides.
        // Games 1, 4, 5, 8 and 9 always use the first.
        if ((gameNumber == 11 && gamePoints[0] + gamePoints[1] <= 4) || (gamePoints[0] + gamePoints[1]) % 12 >= 11 && (gamePoints[0] + gamePoints[1]) % 12 <= 16 || ((gameNumber % 4) == 1 || (gameNumber % 4) == 0)) {
            g.setColor(933570);
            g.fillRect(0, 0, 128, 25);
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            g.drawString("BLUEFIN", screenWidth/2, 2, topCenterAnchor);
            g.drawImage(sprites[2], 1, 40, topLeftAnchor);
            g.drawImage(sprites[27], 110, 58, topLeftAnchor);
            g.drawImage(sprites[28], 61, 16, topLeftAnchor);
            g.drawImage(sprites[28], 32, 16, topLeftAnchor);
            g.drawImage(sprites[28], 86, 16, topLeftAnchor);
        } else {
            g.setColor(933570);
            g.fillRect(0, 0, 128, 26);
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            g.drawString("BLUEFIN", screenWidth/2, 2, topCenterAnchor);
            drawSpriteDirect(g, directgraphics, 27,1, 58, 19, 32, 0, 0);
            if (sprites[2] != null) {
                drawSpriteDirect(g, directgraphics, 2, 116, 40,21, 66, 0, 0);
                g.drawImage(sprites[28], 61, 16, topLeftAnchor);
                g.drawImage(sprites[28], 32, 16, topLeftAnchor);
                g.drawImage(sprites[28], 86, 16, topLeftAnchor);
            }
        }
    }

    /**
     * Draws the striped backdrop, a white frame and a title bar. i selects the title: 0 Tourn., 1
     * to 4 the menu pages, 5 to 7 the tournament menu steps.
     */
    private void drawHeader(Graphics g, int i) {
        drawBackground(g);
        g.setColor(16777215);
        g.drawRect(2, 2, 123, 0);
        g.drawRect(2, 17, 123 ,0);
        g.drawRect(2, 2, 0, 15);
        g.drawRect(126, 2, 0, 15);
        g.drawRect(2, 18, 0, 125);
        g.setColor(11508667);
        g.fillRect(3, 3, 122, 3);
        g.fillRect(3, 6, 122, 10);
        // Values 5, 6 and 7 are the picker, options and opponent card titles, which is why
        // drawGameOptions passes 6 and drawOpponentCard passes 7.
        if (i >= 5) {
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            if (i - 5 == 0) {
                g.setFont(smallPlainFont);
                g.drawString("Select Tour.", screenWidth/2, 6, topCenterAnchor);
            }
            if (i - 5 == 1) {
                g.drawString("Rules ", screenWidth/2, 6, topCenterAnchor);
            }
            if (i - 5 == 2) {
                g.setFont(smallPlainFont);
                g.drawString("Rival Data     ", screenWidth/2, 6, topCenterAnchor);
            }
        } else if (i > 0) {
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            if (i == 1) {
                g.drawString("Instructions ", screenWidth/2, 5, topCenterAnchor);
            } else if (i == 2) {
                g.drawString("Records", screenWidth/2, 5, topCenterAnchor);
            } else if (i == 3) {
                g.drawString("Options ", screenWidth/2, 5, topCenterAnchor);
            } else if (i == 4) {
                g.setFont(smallPlainFont);
                g.drawString("About    ", screenWidth/2, 5, topCenterAnchor);
            } else {
                g.drawString(menuItems[5], screenWidth/2, 5, topCenterAnchor);
            }
        } else if (i == 0) {
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            g.drawString("Tourn.", screenWidth/2, 6, topCenterAnchor);
        }
    }

    /**
     * Each soft-key label is a 9-px-high slice of sprite 24, chosen by its source x. Left labels
     * start at x 5, and right labels end 3 px from the right edge.
     */
    private void drawSoftKeys(Graphics g, int layout) {
        loadImage(24);
        switch (layout) {
            case 0:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 37, 9, 0,0);
                drawImageClipped(g, sprites[24], screenWidth - 3 - 25, screenHeight - 16, 25,9, 87, 0);
                break;
            case 1:
                drawImageClipped(g, sprites[24], screenWidth - 3 - 25, screenHeight - 16, 25,9, 62, 0);
                break;
            case 2:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 25, 9,37, 0);
                drawImageClipped(g, sprites[24], screenWidth - 3 - 25, screenHeight - 16, 25,9, 62, 0);
                break;
            case 3:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 25, 9,37, 0);
                break;
            case 4:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 37, 9, 0,0);
                drawImageClipped(g, sprites[24], screenWidth - 3 - 37, screenHeight - 16, 37,9, 112, 0);
                break;
            case 5:
                drawImageClipped(g, sprites[24], screenWidth - 3 - 37, screenHeight - 16, 37,9, 112, 0);
                break;
            case 6:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 37, 9, 0,0);
                break;
            case 7:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 37, 9, 0,0);
                drawImageClipped(g, sprites[24], screenWidth - 3 - 44, screenHeight - 16, 44,9, 149, 0);
                break;
            case 8:
                drawImageClipped(g, sprites[24], 5, screenHeight - 16, 13, 9, 193,0);
                drawImageClipped(g, sprites[24], screenWidth - 3 - 15, screenHeight - 16, 15,9, 206, 0);
                break;
        }
        releaseImage(24);
    }

    /**
     * sprites[1] is drawn at the ground point, and a 3 × 3 slice of sprites[0] at the raised
     * point. The slice column is 0 or 3, depending on the court surface.
     */
    private void drawBall(Graphics g) {
        g.drawImage(sprites[1],ballX / 100,ballY / 100, topLeftAnchor);
        drawImageClipped(g, sprites[0], ballShadowX / 100, ballShadowY / 100, 3, 3,courtSurface[selectedTournament] * 3, 0);
    }

    /**
     * Drawn only while powerBarVisible. Fill height and speedLevel come from the server's frame in
     * state 3.
     */
    private void drawPowerBar(Graphics g) {
        if (powerBarVisible) {
            g.setColor(5144704);
            g.drawRect(powerBarX / 100, powerBarY / 100 - 36, 6,28);
            g.setColor(16777215);
            g.drawRect(powerBarX / 100 + 1, powerBarY / 100 - 35,4, 26);
            g.drawImage(sprites[21],powerBarX / 100 + 2, powerBarY / 100 - 34, topLeftAnchor);
            // Fill is powerBarFrames[frame]. speedLevel climbs as frame - 6 up to frame 13 and
            // then falls as 20 - frame: frame 10 gives 4, frame 16 gives 4, and frame 13 gives 7 +
            // 2 = 9 because the fill there is 0.
            if (actionState[servingSide] == 3) {
                powerBarFill = powerBarFrames[actionFrame[servingSide]];
                speedLevel = actionFrame[servingSide] <= 13 ? (short)(actionFrame[servingSide] - 6) : (short)(20 - actionFrame[servingSide]);
                if (powerBarFill == 0) {
                    speedLevel += 2;
                }
            }
            g.setColor(0);
            g.fillRect(powerBarX / 100 + 2,powerBarY / 100 - 34, 3, powerBarFill);
            // After a serve struck with an empty bar, sprites[22] blinks on even toss frames above
            // the bar.
            if (actionState[servingSide] == 4 && powerBarFill == 0 && (actionFrame[servingSide] % 2) == 0) {
                g.drawImage(sprites[22],powerBarX / 100 - 8,powerBarY / 100 - 42, topLeftAnchor);
            }
            // The bar stays for 28 painted frames, or disappears once the rally is on and the
            // server has left the toss.
            powerBarFrame++;
            if (powerBarFrame >= 28 || (screen == 5 && actionState[servingSide] != 4)) {
                powerBarFrame = 0;
                powerBarVisible = false;
            }
        }
    }

    /**
     * The shown speed is 130 + 10 × speedLevel plus a random 0 to 9 drawn on the first shown
     * frame, so speedLevel 9 gives 220 to 229. It is shown for 20 painted frames.
     */
    private void drawSpeedReadout(Graphics g) {
        if (speedVisible) {
            if (speedTimer == 0) {
                speedRandom = (short)(Math.abs(random.nextInt()) % 10);
            }
            int speed = 130 + (speedLevel * 10) + speedRandom;
            g.setColor(0xf7ef0a);
            g.setFont(smallPlainFont);
            g.drawString(speed + "km", screenWidth - 2, 2, topRightAnchor);
            speedTimer++;
            if (speedTimer >= 20) {
                speedVisible = false;
            }
        }
    }

    /**
     * While rallyEnded, the first up to 10 frames show the call for rallyState (out, fault or
     * double fault); then the game summary or the point score follows. During play a compact score
     * sits in the corner.
     */
    private void drawScoreBoard(Graphics g) {
        if (rallyEnded) {
            // Fault or double fault is decided by faultCount, which still holds the point's value
            // because resetPoint hasn't run yet.
            if (pointEnded && stateTimer <= 10) {
                switch (rallyState) {
                    case 2:
                        drawOutlinedText(g, "OUT  ",64,64, 16777215, 0, topCenterAnchor, mediumBoldFont);
                        break;
                    case 3:
                        if (faultCount == 1) {
                            drawOutlinedText(g, "Fault", 64,64, 16777215,0, topCenterAnchor, mediumBoldFont);
                        } else {
                            drawOutlinedText(g, "DoubleFault", 64,64, 16777215,0, topCenterAnchor, mediumBoldFont);
                        }
                        break;
                }
            } else {
                // After a decided game: the game winner's name, a side-change notice unless the
                // match is over, and the game box. The box has one cell per possible game up to
                // maxGamesPerSet, with cells beyond gamesPerSet marked differently and won games
                // filled.
                if (gameBreak) {
                    if (gamePoints[0] > gamePoints[1]) {
                        drawOutlinedText(g, "Game  " + playerLastName(17), 64,49, 16777215, 0, topCenterAnchor, mediumBoldFont);
                    } else if (gamePoints[0] < gamePoints[1]) {
                        drawOutlinedText(g, "Game  " + playerLastName(rankIndex[1]),64,49, 16777215,0, topCenterAnchor, mediumBoldFont);
                    }
                    // No side change is announced once either side has reached gamesPerSet,
                    // because the match ends instead.
                    if (setGames[0] != gamesPerSet && setGames[1] != gamesPerSet) {
                        drawOutlinedText(g, "Change of side", 64,64, 16777215, 0, topCenterAnchor, mediumBoldFont);
                    }
                    g.setColor(16777215);
                    g.setFont(smallPlainFont);
                    // Row y 0 is the human's games, row y 11 the opponent's. Each is a label slice
                    // followed by 13-px cells from x 53.
                    drawImageClipped(g, sprites[29], 5, 0, 48,11, 10, 0);
                    for (int k = 0; k < maxGamesPerSet; k++) {
                        drawImageClipped(g, sprites[29], 53 + (k * 13), 0, 13,11, 58, 0);
                        if (k >= gamesPerSet) {
                            drawImageClipped(g, sprites[29], 53 + (k * 13), 0, 13,11, 71, 0);
                        }
                        if (k < setGames[0]) {
                            drawImageClipped(g, sprites[29], 53 + (k * 13), 0, 11,11,84, 0);
                        }
                    }
                    g.drawString(playerLastName(17), 6, 2, topLeftAnchor);
                    drawImageClipped(g, sprites[29], 5, 11, 48, 11, 10, 0);
                    for (int k = 0; k < maxGamesPerSet; k++) {
                        drawImageClipped(g, sprites[29], 53 + (k * 13), 11, 13,11, 58, 0);
                        if (k >= gamesPerSet) {
                            drawImageClipped(g, sprites[29], 53 + (k * 13), 11, 13,11, 71, 0);
                        }
                        if (k < setGames[1]) {
                            drawImageClipped(g, sprites[29], 53 + (k * 13), 11, 11,11,84, 0);
                        }
                    }
                    if (rankIndex[1] == 13 || rankIndex[1] == 15) {
                        g.drawString(playerFirstName(rankIndex[1]), 6, 13,topLeftAnchor);
                    } else {
                        g.drawString(playerLastName(rankIndex[1]), 6, 13,topLeftAnchor);
                    }
                } else {
                    // Between points: a match or break point banner, then the score line.
                    if (matchPoint) {
                        drawOutlinedText(g, "Match Point     ", 64,49, 16777215, 0, topCenterAnchor, mediumBoldFont);
                    } else if (breakPoint) {
                        drawOutlinedText(g, "Break Point     ", 64,49, 16777215, 0, topCenterAnchor, mediumBoldFont);
                    }
                    // With the draw option on and both players at 3 points or more, the line names
                    // the leader (To ...) or shows DRAW when level.
                    if (drawEnabled == 1 && gamePoints[0] >= 3 && gamePoints[1] >= 3) {
                        if (gamePoints[0] < gamePoints[1]) {
                            drawOutlinedText(g, "To    " + playerLastName(rankIndex[1]), 64,64, 16777215, 0, topCenterAnchor, mediumBoldFont);
                        } else if (gamePoints[0] > gamePoints[1]) {
                            drawOutlinedText(g, "To    " + playerLastName(17), 64,64, 16777215, 0, topCenterAnchor, mediumBoldFont);
                        } else {
                            drawOutlinedText(g, "DRAW   ", 64,64, 16777215, 0, topCenterAnchor, mediumBoldFont);
                        }
                    } else if (gameNumber == 11) {
                        // Game 11 shows raw point counts, server first, instead of tennis points.
                        drawOutlinedText(g, gamePoints[servingSide] + "-" + gamePoints[(servingSide + 1) % 2], 64,64, 16777215,0, topCenterAnchor, mediumBoldFont);
                    } else {
                        drawOutlinedText(g, scoreToPoints(gamePoints[servingSide]) + "-" + scoreToPoints(gamePoints[(servingSide + 1) % 2]), 64,64, 16777215,0, topCenterAnchor, mediumBoldFont);
                    }
                }
            }
        } else {
            // Compact corner score: the opponent (CPU) on the top row, the human (P1) below.
            g.setColor(16777215);
            g.setFont(smallPlainFont);
            g.drawString("CPU", 2,1, topLeftAnchor);
            g.drawString("P1", 2,11,topLeftAnchor);
            g.setColor(0xf7ef0a);
            g.setFont(smallPlainFont);
            // With the draw option off, a count of 4 or more is simply not shown. With it on, 3-3
            // hides both numbers, and past that a V marks the leader's row.
            if (drawEnabled == 0) {
                if (gamePoints[1] < 4) {
                    g.drawString("" + scoreToPoints(gamePoints[1]),32,1, topCenterAnchor);
                }
                if (gamePoints[0] < 4) {
                    g.drawString("" + scoreToPoints(gamePoints[0]),32,11, topCenterAnchor);
                }
            } else if (gamePoints[1] < 4 && gamePoints[0] < 4) {
                if (gamePoints[1] == 3 && gamePoints[0] == 3) {
                    return;
                }
                g.drawString("" + scoreToPoints(gamePoints[1]),32,1, topCenterAnchor);
                g.drawString("" + scoreToPoints(gamePoints[0]),32,11, topCenterAnchor);
            } else if (gamePoints[1] > gamePoints[0]) {
                g.drawString("V", 32,1,topCenterAnchor);
            } else if (gamePoints[1] < gamePoints[0]) {
                g.drawString("V", 32,11,topCenterAnchor);
            }
        }
    }

    /**
     * Maps a point count to tennis points: 0, 15, 30, 40. Any other count shows 0.
     */
    private int scoreToPoints(int score) {
        switch (score) {
            default:
                return 0;
            case 0:
                return 0;
            case 1:
                return 15;
            case 2:
                return 30;
            case 3:
                return 40;
        }
    }

    /**
     * Four 1-px shifted copies in outlineColor form the outline, then the text in color.
     */
    private void drawOutlinedText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor, Font font) {
        g.setFont(font);
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1,y, anchor);
        g.drawString(text, x, y - 1,anchor);
        g.drawString(text, x,y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Chooses a sheet k (playerFrames[k]) and a frame j from actionState and actionFrame.
     * frameSequences converts animation steps to sheet frames where a state needs it.
     */
    private void drawHumanPlayer(Graphics g, DirectGraphics directgraphics) {
        int j = 0;
        // Stroke states cycle over their full length, including the frames up to contact. Idle (5)
        // advances every second frame, so it animates at half speed.
        if (actionState[0] >= 18 && actionState[0] <= 24) {
            j = actionFrame[0] % (actionDurations[0][actionState[0]] + strokeLength[0] - 2 + extraFrames);
        } else if (actionState[0] >= 25 && actionState[0] <= 26) {
            j = actionFrame[0] % (actionDurations[0][actionState[0]] + strokeFrames[0]);
        } else if (actionState[0] >= 14 && actionState[0] <= 15) {
            j = actionFrame[0] % (actionDurations[0][actionState[0]] + (2 * courtSurface[selectedTournament]));
        } else if (actionState[0] == 5) {
            j = (actionFrame[0] / 2) % actionDurations[0][actionState[0]];
        } else {
            j = actionFrame[0] % actionDurations[0][actionState[0]];
        }
        int k = 0;
        int l = 0;
        switch (actionState[0]) {
            case 0:
                k = 1;
                break;
            case 1:
                k = 2;
                break;
            case 2:
                k = 3;
                j = frameSequences[0][1][j];
                break;
            case 3:
                k = 0;
                j = 0;
                break;
            // During the toss the last 3 frames switch to sheet 4.
            case 4:
                if (j >= actionDurations[0][actionState[0]] - 3) {
                    k = 4;
                } else {
                    k = 0;
                }
                j = frameSequences[0][2][j];
                break;
            case 5:
                k = 4;
                j = frameSequences[0][0][j];
                break;
            case 6:
                k = 5;
                break;
            case 7:
                k = 6;
                break;
            case 8:
                k = 8;
                break;
            case 9:
                k = 7;
                break;
            case 10:
                j += 2;
                break;
            case 11:
                j += 2;
                break;
            // A slide shows a fixed frame (4) of sheet 11 until its last frame, which uses sheet 4
            // via frameSequences row 15 + courtSurface.
            case 14:
                if (j == actionDurations[0][actionState[0]] + (courtSurface[selectedTournament] * 2) - 1) {
                    k = 4;
                    j = frameSequences[0][15 + courtSurface[selectedTournament]][j];
                } else {
                    k = 11;
                    j = 4;
                }
                break;
            case 15:
                if (j == actionDurations[0][actionState[0]] + (courtSurface[selectedTournament] * 2) - 1) {
                    k = 4;
                    j = frameSequences[0][15 + courtSurface[selectedTournament]][j];
                } else {
                    k = 12;
                    j = 4;
                }
                break;
            // Stroke rows are 3 + strokeLength - 1 for 18 to 21, 7 + strokeLength - 1 for 22/23
            // and 11 + strokeLength - 1 for 24, so each length has its own timing. After contact
            // plus the base duration the sheet switches to 4.
            case 18:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 9;
                }
                l = 3 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 19:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 10;
                }
                l = 3 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 20:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 9;
                }
                l = 3 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 21:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 10;
                }
                l = 3 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 22:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 9;
                }
                l = 7 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 23:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 2) {
                    k = 4;
                } else {
                    k = 10;
                }
                l = 7 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            case 24:
                if (j >= actionDurations[0][actionState[0]] + strokeLength[0] - 4 + extraFrames) {
                    k = 4;
                } else {
                    k = 0;
                }
                l = 11 + strokeLength[0] - 1;
                j = frameSequences[0][l][j];
                break;
            // A planned stretch uses row 17 (offset by 1) on sheet 9 until the base duration ends.
            // A missed stretch uses row 18 on sheet 11.
            case 25:
                if (shotPlanned[0]) {
                    if (j >= actionDurations[0][actionState[0]]) {
                        k = 4;
                    } else {
                        k = 9;
                    }
                    j = frameSequences[0][17][j] + 1;
                } else {
                    k = 11;
                    j = frameSequences[0][18][j];
                }
                break;
            case 26:
                if (shotPlanned[0]) {
                    if (j >= actionDurations[0][actionState[0]]) {
                        k = 4;
                    } else {
                        k = 10;
                    }
                    j = frameSequences[0][17][j] + 1;
                } else {
                    k = 12;
                    j = frameSequences[0][18][j];
                }
                break;
        }
        // Row k of playerFrameMetrics holds the frame height at index 1 and frame j's width at 2 +
        // j. Frames sit side by side, so frame j starts at the sum of the earlier widths: sheet
        // 1's widths 14, 13, 14, 12 put frame 2 at x 27.
        byte frameHeight = playerFrameMetrics[k][1];
        byte frameWidth = playerFrameMetrics[k][2 + j];
        int frameX = 0;
        for (int j1 = 0; j1 < j; j1++) {
            frameX += playerFrameMetrics[k][2 + j1];
        }
        // The x nudge for a new frame is added to the player's world position, not only to the
        // sprite. This paint code therefore moves the player, once per frame change, as set up by
        // lastFrameIndex.
        if (lastFrameIndex[0] != j) {
            playerX[0] += playerFrameOffsets[k][j] * 100;
        }
        // Anchored at bottom-centre: horizontally centred on playerX / 100, with the bottom edge
        // at playerY / 100.
        drawImageClipped(g, playerFrames[k], playerX[0] / 100 - ((frameWidth + 1) / 2), playerY[0] / 100 - frameHeight, frameWidth, frameHeight, frameX, 0);
        lastFrameIndex[0] = j;
    }

    /**
     * Mirror of drawHumanPlayer for the opponent, with its own sheets (opponentFrames), metrics,
     * nudges and sheet numbering.
     */
    private void drawOpponentPlayer(Graphics g, DirectGraphics directgraphics) {
        g.setColor(0);
        int j = 0;
        if (actionState[1] >= 18 && actionState[1] <= 24) {
            j = actionFrame[1] % (actionDurations[1][actionState[1]] + strokeLength[1] - 2 + extraFrames);
        } else if (actionState[1] >= 25 && actionState[1] <= 26) {
            j = actionFrame[1] % (actionDurations[1][actionState[1]] + strokeFrames[1]);
        } else if (actionState[1] >= 14 && actionState[1] <= 15) {
            j = actionFrame[1] % (actionDurations[1][actionState[1]] + (2 * courtSurface[selectedTournament]));
        } else if (actionState[1] == 5) {
            j = (actionFrame[1] / 2) % actionDurations[1][actionState[1]];
        } else {
            j = actionFrame[1] % actionDurations[1][actionState[1]];
        }
        int k = 0;
        int l = 0;
        // Both sideways serve steps (0 and 1) use sheet 1 here, while the human has separate
        // sheets 1 and 2.
        switch (actionState[1]) {
            case 0:
                k = 1;
                break;
            case 1:
                k = 1;
                break;
            case 2:
                k = 2;
                j = frameSequences[1][1][j];
                break;
            case 3:
                k = 0;
                j = 0;
                break;
            case 4:
                k = 0;
                j = frameSequences[1][2][j];
                break;
            case 5:
                k = 3;
                j = frameSequences[1][0][j];
                break;
            case 6:
                k = 4;
                break;
            case 7:
                k = 5;
                break;
            case 8:
                k = 7;
                break;
            case 9:
                k = 6;
                break;
            case 10:
                j += 2;
                break;
            case 11:
                j += 2;
                break;
            case 14:
                if (j == actionDurations[1][actionState[1]] + (courtSurface[selectedTournament] * 2) - 1) {
                    k = 3;
                    j = frameSequences[1][15 + courtSurface[selectedTournament]][j];
                } else {
                    k = 10;
                    j = 4;
                }
                break;
            case 15:
                if (j == actionDurations[1][actionState[1]] + (courtSurface[selectedTournament] * 2) - 1) {
                    k = 3;
                    j = frameSequences[1][15 + courtSurface[selectedTournament]][j];
                } else {
                    k = 11;
                    j = 4;
                }
                break;
            case 18:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 8;
                }
                l = 3 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 19:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 9;
                }
                l = 3 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 20:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 8;
                }
                l = 3 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 21:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 9;
                }
                l = 3 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 22:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 8;
                }
                l = 7 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 23:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 2) {
                    k = 3;
                } else {
                    k = 9;
                }
                l = 7 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 24:
                if (j >= actionDurations[1][actionState[1]] + strokeLength[1] - 4 + extraFrames) {
                    k = 3;
                } else {
                    k = 0;
                }
                l = 11 + strokeLength[1] - 1;
                j = frameSequences[1][l][j];
                break;
            case 25:
                if (shotPlanned[1]) {
                    if (j >= actionDurations[1][actionState[1]]) {
                        k = 3;
                    } else {
                        k = 8;
                    }
                    j = frameSequences[1][17][j] + 1;
                } else {
                    k = 10;
                    j = frameSequences[1][18][j];
                }
                break;
            case 26:
                if (shotPlanned[1]) {
                    if (j >= actionDurations[1][actionState[1]]) {
                        k = 3;
                    } else {
                        k = 9;
                    }
                    j = frameSequences[1][17][j] + 1;
                } else {
                    k = 11;
                    j = frameSequences[1][18][j];
                }
                break;
        }
        // Same layout as playerFrameMetrics: height at index 1, widths from index 2, frames side
        // by side.
        byte frameHeight = opponentFrameMetrics[k][1];
        byte frameWidth = opponentFrameMetrics[k][2 + j];
        int frameX = 0;
        for (int j1 = 0; j1 < j; j1++) {
            frameX += opponentFrameMetrics[k][2 + j1];
        }
        // The nudge is applied once per frame change, exactly as for the human.
        if (lastFrameIndex[1] != j) {
            playerX[1] += opponentFrameOffsets[k][j] * 100;
        }
        drawImageClipped(g, opponentFrames[k], playerX[1] / 100 - ((frameWidth + 1) / 2), playerY[1] / 100 - frameHeight, frameWidth, frameHeight, frameX, 0);
        lastFrameIndex[1] = j;
    }

    /**
     * Clips to the destination rectangle and shifts the image so the slice at (srcX, srcY) lands
     * there. Restores a 128 x 128 clip.
     */
    private void drawImageClipped(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
        // Drawing the whole image offset by the source position, inside a clip of the slice size,
        // shows only the slice. Exceptions from drawing, such as a null image, are ignored.
        g.setClip(x, y, width,height);
        try {
            g.drawImage(image,x - srcX, y - srcY, topLeftAnchor);
        } catch (Exception exception) {
        }
        g.setClip(0, 0, 128, 128);
    }

    // 8192 draws the sprite mirrored horizontally
    private void drawSpriteDirect(Graphics g, DirectGraphics directgraphics, int sprite, int x, int y, int width, int height, int srcX, int srcY) {
        // Same clip-and-offset slicing as drawImageClipped, but through Nokia DirectGraphics so
        // the sprite can be mirrored.
        g.setClip(x, y, width, height);
        directgraphics.drawImage(sprites[sprite], x - srcX, y - srcY, topLeftAnchor, 8192);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * The surface picks the fill colour (surface 0 or 1). The white court lines are fixed
     * coordinates for a 128-px-wide screen.
     */
    public void drawCourtLines(Graphics g) {
        if (courtSurface[selectedTournament] == 0) {
            g.setColor(132, 186, 142);
        } else {
            g.setColor(213, 122, 73);
        }
        // The fill starts at y 26, under the top banner that drawCourt paints.
        g.fillRect(0, 26, 128, 127);
        g.setColor(255, 255, 255);
        g.drawLine(25, 41, 103, 41);
        g.drawLine(35, 41, 20, 119);
        g.drawLine(94, 41, 108, 119);
        g.drawLine(25, 41, 5, 119);
        g.drawLine(103, 41, 123, 119);
        g.drawLine(25, 93, 103, 93);
        g.drawLine(32, 57, 97, 57);
        g.drawLine(65, 57, 65, 93);
        g.drawLine(5, 119, 123, 119);
        g.drawLine(65, 42, 65, 43);
        g.drawLine(65, 117, 65, 118);
    }

    /**
     * The net is a separate image drawn between the players, so drawGameScene can layer the far
     * player behind it.
     */
    public void drawNetImage(Graphics g) {
        g.drawImage(netImage,17, 67, topLeftAnchor);
    }

    /**
     * Sprite n is /image/i<n>.png. A failed load leaves the slot unchanged, which is null after
     * releaseImage.
     */
    private void loadImage(int index) {
        try {
            sprites[index] = Image.createImage("/image/i" + index + ".png");
        } catch(Exception exception) {
        }
    }

    /**
     * Dropping the reference and requesting gc keeps a per-screen sprite resident only for the
     * paint that uses it.
     */
    public void releaseImage(int index) {
        sprites[index] = null;
        System.gc();
    }

    /**
     * These sprites stay loaded for the match scene, unlike those loaded per paint. All nine loads
     * share one try, so a failure skips the remaining ones.
     */
    public void loadUiImages() {
        try {
            sprites[2] = Image.createImage("/image/i2.png");
            sprites[27] = Image.createImage("/image/i27.png");
            sprites[28] = Image.createImage("/image/i28.png");
            sprites[1] = Image.createImage("/image/i1.png");
            sprites[0] = Image.createImage("/image/i0.png");
            sprites[21] = Image.createImage("/image/i21.png");
            sprites[22] = Image.createImage("/image/i22.png");
            sprites[29] = Image.createImage("/image/i29.png");
            netImage = Image.createImage("/image/net.png");
        } catch(Exception exception) {
        }
        // +9 brings loadProgress to 44, past the 40 that fills the bar.
        loadProgress += 9;
        repaint();
        serviceRepaints();
        // Loading is done, so the title screen replaces the loading screen; run() then enters its
        // frame loop.
        setScreen(1);
    }


    /**
     * Thirteen human sheets, /image/p0.png to p12.png, loaded one by one so a missing sheet only
     * leaves its own slot null.
     */
    public void loadPlayerImages() {
        for (int i = 0; i < 13; i++) {
            try {
                playerFrames[i] = Image.createImage("/image/p" + i + ".png");
            } catch (Exception exception) {
            }
        }

        loadProgress += 13;
        repaint();
        serviceRepaints();
    }

    /**
     * Twelve opponent sheets, /image/q0.png to q11.png, loaded the same way.
     */
    public void loadOpponentImages() {
        for (int j = 0; j < 12; j++) {
            try {
                opponentFrames[j] = Image.createImage("/image/q" + j + ".png");
            } catch (Exception exception) {
            }

        }

        loadProgress += 12;
        repaint();
        serviceRepaints();
    }



    /**
     * Main menu rows 0 to 5. Index 6 replaces Play as row 0 of the pause menu.
     */
    public static final String menuItems[] = {
        "Play ", "Instructions ", "Records", "Options ", "About    ", "Quit ", "Continue "
    };
    /**
     * One entry per opponent rank index, shown on the opponent card.
     */
    public static final String countryNames[] = {
        "U.S.A  ", "Spain  ", "Australia", "Argentina", "Germany ", "France ", "Holand ", 
        "Italy ", "Portugal", "Swiss", "Belgium ", "Corea", "Rumania", "Sweden", "Peru ", 
        "Czech Rep.", "Brasil"
    };
    /**
     * Entries 0 to 5 name the tournaments by index; entries 6 to 8 are the heading words used by
     * drawTournamentSelect.
     */
    public static final String tourneyNames[] = {
        "in Corea", "inSouthAfrica", "in England   ", "in U.S.A. ", "in Australia", "en France ", "Tourn.", "Cup ", "challenger"
    };
    /**
     * Static help text state filled by loadHelpText and paged by drawHelpPage.
     */
    public static String helpLines[] = null;
    public static int maxHelpPage = 0;
    public static int helpLineCount = 0;
    private static Image logoImage;
    /**
     * 33 sprite slots. Slots 0 to 2, 21, 22 and 27 to 29 stay loaded from loadUiImages, and the
     * rest are loaded around each draw.
     */
    private static Image sprites[];
    private static Image playerFrames[];
    private static Image opponentFrames[];
    private static final short soundSizes[];
    /**
     * Ten tones from loadSounds, indexed by the sound numbers passed to playSound.
     */
    private static Sound sounds[];
    public Tennis2 midlet;
    /**
     * Screen ids: 0 loading, 1 title, 2 main menu, 3 match intro, 4 serve setup, 5 rally, 6 lost,
     * 7 match won, 8 tournament won, 9 all won, 10 help, 11 records, 12 options, 13 about, 14
     * tournament menu, 15 pause. 16 is only an argument to setScreen.
     */
    private int screen;
    /**
     * Two-deep screen history kept by setScreen for going back.
     */
    private int prevScreen;
    private int backScreen;
    /**
     * Read once at construction; most layout and the court drawing also use fixed 128-px
     * coordinates.
     */
    public final short screenWidth = (short) getWidth();
    public final short screenHeight = (short) getHeight();
    public final Font smallPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public final Font smallBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public final Font mediumPlainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public final Font mediumBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public final Font largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    public final Font monoSmallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * MIDP Graphics anchor combinations: 20 is TOP|LEFT, 24 TOP|RIGHT, 17 TOP|HCENTER, 3
     * VCENTER|HCENTER.
     */
    public byte topLeftAnchor = 20;
    public byte topRightAnchor = 24;
    public byte topCenterAnchor = 17;
    public byte imageAnchor = 3;
    /**
     * Counts loaded resources for the loading bar: 10 sounds, 13 and 12 frame sheets, then 9 UI
     * sprites, 44 in all.
     */
    private byte loadProgress = 0;
    private int helpPage;
    /**
     * 1 plays sounds, 0 mutes them; persisted as record 1.
     */
    private byte soundEnabled;
    private int menuCursor;
    private int pauseCursor;
    private final byte aimTable[][] = {{41, 0, 0}, {120, 0, 1}, {64, 0, 2}, {75, 66, 2}, {56, 41, 0}, {39, 97, 0}};
    private final short startPositions[][] = {{120, 10, 0}, {122, 10, 8}, {120, 10, 18}};
    private Random random;
    /**
     * Set by any key press during play and cleared by any release; the serve states use it.
     */
    private boolean anyKeyHeld = false;
    /**
     * Set on the first frame after a point ends and cleared when its display delay runs out.
     */
    private boolean rallyEnded = false;
    /**
     * True from the frame a game is decided until the next game starts or the match ends.
     */
    private boolean gameBreak = false;
    /**
     * Set by planShot to change how the contact point is predicted and where the opponent recovers
     * to.
     */
    private boolean opponentReturning = false;
    /**
     * Set by a bounce, the net or the settle timer; run() then treats the point as over.
     */
    private boolean pointEnded = false;
    private boolean breakPoint = false;
    private boolean matchPoint = false;
    private boolean newGameSelected = true;
    private boolean powerBarVisible = false;
    private boolean speedVisible = false;
    private boolean aceBonus = false;
    /**
     * Milliseconds slept per frame in run().
     */
    private int frameDelay = 60;
    /**
     * Shared frame counter for the intro, the point-end delay, the result screens and the picker;
     * reset when each of those starts.
     */
    private byte stateTimer;
    /**
     * Last mapped key on screens 4 and 5, used for serve stepping and stroke aim.
     */
    private int lastKey;
    /**
     * Shots in the current point, with the serve as 1. isBallInReach can force it to 100 to raise
     * the opponent's error chances.
     */
    private byte shotCount;
    /**
     * currentSide is the side the ball is heading to, which may hit next; previousSide is the last
     * hitter. Side 0 is the human, side 1 the opponent.
     */
    private byte currentSide = 0;
    private byte previousSide = 1;
    /**
     * 0 before the first serve, 1 after a first fault, 2 after a double fault.
     */
    private byte faultCount = 0;
    /**
     * points is the saved total; rankPoints is the live total that grows during play and is copied
     * back after a final.
     */
    private int points;
    private int rankPoints;
    /**
     * x the opponent walks to before serving or receiving a serve, chosen by placePlayers.
     */
    private short opponentTargetPos;
    private byte defaultLevel = 10;
    /**
     * Frame counters for held keys, filled by updateHoldCounters and read by chooseTarget and
     * planShot.
     */
    private byte sideHold;
    private byte forehandHold;
    private byte backhandHold;
    private byte globeHold;
    /**
     * Tournament 0 to 5 and round 0 to 4 (the final) of the current run.
     */
    private byte selectedTournament;
    private byte roundIndex;
    /**
     * Games needed to win a match (1 to maxGamesPerSet), and whether a 2-point lead is required in
     * a game.
     */
    private byte gamesPerSet = 2;
    private byte drawEnabled = 1;
    private byte maxGamesPerSet = 6;
    /**
     * 1-based count of games in the match; game 11 uses special serving and scoring display.
     */
    private byte gameNumber = 1;
    /**
     * Step of the tournament menu (0 to 4), as handled in keyPressed and paint.
     */
    private byte menuStage;
    private byte optionCursor;
    /**
     * Power bar position in hundredths, set when the server enters state 3.
     */
    private int powerBarX;
    private int powerBarY;
    /**
     * Fill height in pixels and serve speed step, both read from the power bar frame in
     * drawPowerBar.
     */
    private short powerBarFill;
    private short speedLevel;
    private byte powerBarFrame;
    private byte speedTimer;
    private short speedRandom;
    /**
     * 0 when the human serves this game, 1 when the opponent does.
     */
    private byte servingSide;
    /**
     * Surface per tournament (0 or 1). It sets the court colour and the ball slice, enables slides
     * and longer slide timing on 1, and speeds first bounces on 0.
     */
    private final byte courtSurface[] = {1, 0, 0, 0, 0, 1};
    /**
     * Raw point counts per side in the current game (3 shows as 40).
     */
    private byte gamePoints[] = new byte[2];
    private byte setGames[] = new byte[2];
    /**
     * Per tournament: 0 not yet available, 1 selectable, 2 won; persisted as records 3 to 8.
     */
    private byte tournamentStatus[] = new byte[6];
    /**
     * Bar fill height for each frame of state 3; it reaches 0 at frame 13.
     */
    private final byte powerBarFrames[] = {
        25, 25, 24, 24, 23, 22, 20, 19, 17, 15, 
        12, 10, 5, 0, 5, 10, 12, 15, 17, 19, 
        20, 22, 23, 24, 24, 25, 25
    };
    private final byte careerRecords[][] = {
        {44, 8}, {63, 24}, {32, 18}, {25, 22}, {34, 19}, {31, 23}, {24, 15}, {28, 27}, {28, 24}, {27, 24}, {18, 17}, {17, 22}, {14, 10}, {10, 20}, {8, 17}, {5, 9}, {6, 17}
    };
    private final short playerPositions[][] = {{62, 42}, {15, 82}, {10, 27}, {107, 45}, {66, 80}, {11, 34}};
    /**
     * Per tournament: column 0 is rank points per point won, columns 1 to 6 are match points by
     * margin in games, and column 7 is the bonus for winning the final.
     */
    private final byte pointsTable[][] = {{2, 4, 5, 6, 7, 8, 9, 45}, {2, 4, 5, 6, 7, 8, 9, 45}, {4, 6, 7, 8, 9, 10, 11, 55},
            {3, 5, 6, 7, 8, 9, 10, 50}, {3, 5, 6, 7, 8, 9, 10, 50}, {3, 5, 6, 7, 8, 9, 10, 50}};
    /**
     * Per side, in pixels: {x origin, reference row y, column width, row depth}. The depth's sign
     * points away from the net, so it is negative for the human's side, which has larger y.
     */
    private static final int courtGeometry[][];
    /**
     * Row courtIndex holds {lower, upper} column limits; aim and placement stay within lower + 1
     * to upper - 1.
     */
    private static final byte courtLimits[][];
    private byte courtIndex = 0;
    private boolean ballLanded = false;
    private boolean ballOutDone = false;
    /**
     * ballShadowX/Y hold the raised ball point (ground point minus height) and ballX/Y the ground
     * point, both in hundredths. -10000 parks them off-screen.
     */
    private int ballShadowX = -10000;
    private int ballShadowY = -10000;
    private int ballX = -10000;
    private int ballY = -10000;
    private int swingKind;
    /**
     * Rows beyond the receiver's reference row for the aim, or -1 for a net ball.
     */
    private int shotDirection;
    private int targetCell;
    private int ballHeight;
    /**
     * trajectoryCount is the index of the last planned segment and trajectoryIndex the segment now
     * in flight.
     */
    private int trajectoryCount;
    private int trajectoryIndex;
    /**
     * 0 ball live, 1 netted stroke, 2 out, 3 serve fault, 4 return struck before the serve
     * bounced.
     */
    private int rallyState;
    private int bounceTimer;
    /**
     * Per-segment path data for up to five segments, written by planShot.
     */
    private int trajectoryX[] = new int[5];
    private int trajectoryY[] = new int[5];
    private int trajectoryDeltaX[] = new int[5];
    private int trajectoryDeltaY[] = new int[5];
    private int stepX[] = new int[5];
    private int stepY[] = new int[5];
    private int segmentSpeed[] = new int[5];
    private int startHeight[] = new int[5];
    private int arcHeight[] = new int[5];
    /**
     * segmentLength counts steps taken in each segment from 1; segmentCount is each segment's
     * planned number of steps.
     */
    private int segmentLength[] = new int[5];
    private int segmentCount[] = new int[5];
    /**
     * Ground points after each step of segments 0 and 1, used by the human's prediction scan.
     */
    private int pathX[] = new int[100];
    private int pathY[] = new int[100];
    /**
     * Toss heights in pixels: 8 frames for the human, 7 for the opponent.
     */
    private final byte tossHeights[][] = {{2, 7, 10, 10, 11, 11, 12, 12}, {2, 7, 10, 11, 11, 12, 12}};
    /**
     * Heights in pixels for the settle animation, indexed by bounceTimer.
     */
    private final byte ballDropTable[] = {14, 10, 2, 0, 6, 8, 7, 3, 0, 3, 4, 2, 0, 2, 2, 1, 0, 0, 0, 0};
    /**
     * Which service box the serve goes to: 0 adds 3 to the target column.
     */
    private int serveSide;
    /**
     * Opponent recovery point after it hits, set by placePlayers and performShot.
     */
    private int opponentStartX;
    private int opponentStartY;
    /**
     * Predicted contact point (hundredths) and the step counter value at which the ball reaches
     * it.
     */
    private int predictedX;
    private int predictedY;
    private int predictedCell;
    /**
     * Extra frames added to the end of every stroke state after contact.
     */
    private int extraFrames = 2;
    /**
     * Per player: whether the queued stroke makes contact, and whether a slide turns into a run
     * the other way.
     */
    private boolean shotPlanned[] = new boolean[2];
    private boolean turnAfterSlide[] = new boolean[2];
    /**
     * Rank indices, 0 best and 16 worst: [0] the human, [1] the current opponent. Most tables are
     * indexed by them.
     */
    private int rankIndex[] = {16, 16};
    private int actionState[] = new int[2];
    private int playerX[] = new int[2];
    private int playerY[] = new int[2];
    private int actionFrame[] = new int[2];
    /**
     * Frames from stroke start to contact for each player, set by setPendingShot.
     */
    private int strokeLength[] = {1, 1};
    private int savedPlayerX[] = new int[2];
    private int savedPlayerY[] = new int[2];
    private int pendingShotStep[] = new int[2];
    /**
     * Queued stroke type per player (0 normal, 1 stretch, 2 high ball), or -1 for none.
     */
    private int pendingShot[] = {-1, -1};
    private int strokeFrames[] = new int[2];
    /**
     * Last drawn sheet frame per player; -1 forces the next frame's x nudge to apply.
     */
    private int lastFrameIndex[] = {-1, -1};
    /**
     * Human sheets: index 1 is frame height, then one width per frame.
     */
    private static final byte playerFrameMetrics[][];
    private final byte opponentFrameMetrics[][] = {{11, 33, 11, 10, 11, 12, 13, 13, 12, 10, 9, 10, 12}, {4, 20, 13, 10, 11, 11},
            {4, 19, 10, 11, 10, 13}, {3, 17, 11, 12, 10}, {4, 17, 16, 20, 17, 18}, {4, 17, 19, 18, 19, 15},
            {4, 18, 12, 10, 13, 12}, {4, 18, 17, 17, 17, 12}, {4, 22, 10, 16, 15, 11}, {4, 24, 11, 10, 15, 12},
            {5, 17, 22, 25, 20, 12, 10}, {5, 22, 15, 20, 15, 11, 10}};
    private final byte playerFrameOffsets[][] = {{0, -1, -2, 4, 1, 0, 2, -1, 1, -1, 2}, {0, 0, 0, 1}, {0, 0, 0}, {0, 0, 0, -1, 1},
            {0, 0, 0, 0}, {0, -2, 0, 2}, {0, 6, -4, 1}, {0, 0, 2, -1}, {0, 0, -1, 1}, {0, -3, 0, 4}, {0, 0, 0, 0},
            {0, -18, -2, -11, 0, 0}, {0, 22, 1, 9, 0, 0}};
    private final byte opponentFrameOffsets[][] = {{0, 0, 0, 0, -1, 0, 2, 0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0},
            {0, -5, 2, -1}, {0, 2, 0, -2}, {0, 0, -2, 1}, {0, 0, 0, 3}, {0, -4, 0, 3}, {0, 0, 0, -1},
            {0, -10, -3, -4, 0, 0}, {0, 14, 0, 5, 2, 0}};
    /**
     * Per player and action id, the base length in frames of that action.
     */
    private final byte actionDurations[][] = {{4, 3, 14, 27, 16, 4, 4, 4, 4, 4, 2, 2, 2, 2, 5, 5, 2, 2, 5, 5, 5, 5, 6, 6, 5, 5, 5},
            {4, 4, 12, 27, 13, 4, 4, 4, 4, 4, 2, 2, 1, 1, 5, 5, 1, 1, 5, 5, 5, 5, 6, 6, 5, 5, 5}};
    /**
     * Per player, maps animation steps to sheet frames. Rows 0 to 2 are idle, ready and toss; 3
     * onward are strokes by length; 15/16 are slide ends; 17/18 are stretches.
     */
    private final byte frameSequences[][][] = {{{0, 1, 2, 1}, {0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0, 0, 0, 0},
            {0, 1, 2, 3, 3, 3, 4, 5, 6, 7, 8, 9, 10, 0, 1, 2}, {1, 2, 3, 3, 0, 0}, {0, 1, 2, 3, 3, 0, 0},
            {0, 1, 1, 2, 3, 3, 0, 0}, {0, 0, 1, 1, 2, 3, 3, 0, 0}, {0, 1, 2, 3, 3, 0, 0}, {0, 0, 1, 2, 3, 3, 0, 0},
            {0, 0, 0, 1, 2, 3, 3, 0, 0}, {0, 0, 0, 0, 1, 2, 3, 3, 0, 0}, {7, 8, 9, 10, 0, 0}, {6, 7, 8, 9, 10, 0, 0},
            {6, 7, 7, 8, 9, 10, 0, 0}, {6, 6, 7, 7, 8, 9, 10, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 1, 1, 0, 0, 0},
            {0, 1, 2, 2, 2, 0, 0, 0}, {0, 1, 2, 3, 3, 4, 4, 4, 4, 4}},
            {{0, 1, 2, 1}, {0, 0, 1, 1, 2, 2, 3, 3, 0, 0, 0, 0}, {0, 1, 2, 3, 4, 5, 6, 6, 6, 7, 8, 9, 10},
            {1, 2, 3, 3, 0, 0}, {0, 1, 2, 3, 3, 0, 0}, {0, 1, 1, 2, 3, 3, 0, 0}, {0, 0, 1, 1, 2, 3, 3, 0, 0},
            {0, 1, 2, 3, 3, 0, 0}, {0, 0, 1, 2, 3, 3, 0, 0}, {0, 0, 0, 1, 2, 3, 3, 0, 0},
            {0, 0, 0, 0, 1, 2, 3, 3, 0, 0}, {7, 8, 9, 10, 0, 0}, {6, 7, 8, 9, 10, 0, 0}, {6, 7, 7, 8, 9, 10, 0, 0},
            {6, 6, 7, 7, 8, 9, 10, 0, 0}, {0, 1, 0, 0, 0}, {0, 1, 1, 1, 0, 0, 0}, {0, 1, 2, 2, 2, 0, 0, 0},
            {0, 1, 2, 3, 3, 4, 4, 4, 4, 4}}};
    /**
     * Per player, the x offset in pixels of the contact point from the body for stroke groups
     * 18/20, 19/21, 22, 23, 24, 25 and 26.
     */
    private final byte strokeAdjustments[][] = {{-13, 6, -14, 7, 0, -18, 13}, {-9, 6, -11, 5, -4, -16, 9}};
    /**
     * Per tournament, the opponent rank for rounds 0 to 4; tournaments 2 to 5 end against rank 0.
     */
    private final byte roundOpponents[][] = {{15, 13, 10, 9, 7}, {16, 14, 12, 10, 8}, {13, 9, 5, 1, 0}, {14, 10, 6, 2, 0},
            {15, 11, 7, 3, 0}, {16, 12, 8, 4, 0}};
    /**
     * Movement step per rank in pixels; the same 2 for every rank.
     */
    private final int moveSpeed[] = {
        2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
          2, 2, 2, 2, 2, 2, 2
    };
    /**
     * Per rank: serve, 18/19, 20/21 and 25/26, 22/23, and 24 speeds, in pixels per frame.
     */
    private final byte shotSpeeds[][] = {{9, 5, 4, 4, 11}, {8, 5, 4, 4, 9}, {8, 5, 4, 4, 9}, {8, 5, 4, 4, 9}, {8, 5, 4, 4, 9},
            {8, 4, 4, 4, 9}, {8, 4, 4, 4, 9}, {8, 4, 4, 4, 9}, {8, 4, 4, 4, 9}, {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8},
            {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8}, {7, 4, 4, 4, 8}};
    /**
     * Shot count per rank after which the opponent's error chances grow by 10 per mille per shot.
     */
    private final byte rankThresholds[] = {8, 7, 7, 7, 7, 7, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5};
    /**
     * Power bar frame on which the opponent serves, per rank.
     */
    private final byte powerBarLimits[] = {13, 13, 12, 12, 12, 11, 11, 11, 10, 10, 10, 10, 10, 9, 9, 8, 8};
    /**
     * Per rank, the {x, y} reach window in pixels for isBallInReach.
     */
    private final byte reachLimits[][] = {{40, 25}, {39, 24}, {38, 24}, {37, 23}, {36, 23}, {35, 22}, {35, 22}, {34, 22},
            {34, 21}, {33, 21}, {33, 21}, {32, 20}, {32, 20}, {31, 20}, {31, 19}, {30, 19}, {30, 19}};
    /**
     * Chance out of 101, per opponent rank, that planShot sets opponentReturning.
     */
    private final byte contestChance[] = {10, 25, 25, 25, 25, 20, 20, 20, 20, 15, 15, 15, 15, 10, 10, 10, 10};
    /**
     * Per rank: columns 0 to 2 are cumulative serve target percentages; columns 3 and 4 are
     * per-mille bounds for net and long faults.
     */
    private final byte shotChances[][] = {{33, 67, 100, 1, 2}, {30, 70, 100, 2, 4}, {29, 71, 100, 2, 4}, {28, 72, 100, 3, 5},
            {27, 73, 100, 3, 5}, {26, 74, 100, 3, 6}, {25, 75, 100, 3, 6}, {24, 76, 100, 4, 7}, {23, 77, 100, 4, 7},
            {22, 78, 100, 4, 8}, {21, 79, 100, 4, 8}, {20, 80, 100, 5, 9}, {19, 81, 100, 5, 9}, {18, 82, 100, 5, 10},
            {17, 83, 100, 5, 10}, {16, 84, 100, 6, 11}, {15, 85, 100, 6, 11}};
    /**
     * Per rank, the percentages used by processPendingShots to pick the opponent's stroke in depth
     * zones 2 and 0.
     */
    private final byte volleyChances[][] = {{86, 4}, {85, 5}, {84, 6}, {83, 7}, {82, 8}, {81, 9}, {80, 10}, {79, 11}, {78, 12},
            {93, 13}, {94, 14}, {95, 15}, {96, 16}, {97, 17}, {98, 18}, {99, 19}, {100, 20}};
    /**
     * Per rank: columns 0 to 4 are cumulative aim percentages for chooseTarget; columns 5 and 6
     * are per-mille bounds for net and out in chooseShotOutcome. The slow and globe tables below
     * share this layout.
     */
    private final byte hardShotChances[][] = {{26, 42, 56, 86, 100, 2, 4}, {19, 36, 51, 85, 100, 2, 4}, {19, 36, 51, 85, 100, 2, 4},
            {19, 36, 51, 85, 100, 2, 4}, {19, 36, 51, 85, 100, 2, 4}, {16, 34, 48, 84, 100, 3, 5},
            {13, 32, 47, 87, 100, 3, 5}, {10, 30, 44, 86, 100, 3, 6}, {9, 30, 43, 87, 100, 3, 6},
            {2, 72, 77, 95, 100, 4, 7}, {2, 92, 94, 98, 100, 4, 7}, {0, 90, 92, 98, 100, 4, 8},
            {0, 95, 96, 99, 100, 4, 8}, {0, 95, 96, 99, 100, 5, 9}, {0, 100, 100, 100, 100, 5, 9},
            {0, 100, 100, 100, 100, 5, 10}, {0, 100, 100, 100, 100, 5, 10}};
    private final byte slowShotChances[][] = {{29, 30, 53, 77, 100, 2, 2}, {16, 30, 50, 80, 100, 5, 6},
            {15, 30, 49, 81, 100, 10, 11}, {14, 30, 48, 82, 100, 15, 16}, {13, 30, 47, 83, 100, 20, 21},
            {12, 30, 46, 84, 100, 25, 27}, {11, 30, 46, 84, 100, 30, 32}, {10, 30, 44, 86, 100, 35, 37},
            {9, 30, 43, 87, 100, 40, 42}, {8, 30, 42, 88, 100, 45, 48}, {7, 30, 41, 89, 100, 50, 53},
            {6, 30, 40, 90, 100, 55, 58}, {5, 30, 39, 91, 100, 60, 63}, {4, 30, 38, 92, 100, 65, 68},
            {3, 30, 37, 93, 100, 70, 73}, {2, 30, 36, 94, 100, 75, 79}, {1, 30, 35, 95, 100, 80, 84}};
    private final byte globeChances[][] = {{59, 60, 73, 87, 100, 1, 2}, {40, 54, 66, 88, 100, 2, 3}, {33, 48, 61, 87, 100, 2, 3},
            {26, 42, 56, 86, 100, 2, 4}, {19, 36, 51, 85, 100, 2, 4}, {16, 34, 48, 84, 100, 3, 5},
            {13, 32, 47, 87, 100, 3, 5}, {10, 30, 44, 86, 100, 3, 6}, {9, 30, 43, 87, 100, 3, 6},
            {8, 30, 42, 88, 100, 4, 7}, {7, 30, 41, 89, 100, 4, 7}, {6, 30, 40, 90, 100, 4, 8},
            {5, 30, 39, 91, 100, 4, 8}, {4, 30, 38, 92, 100, 5, 9}, {3, 30, 37, 93, 100, 5, 9},
            {2, 30, 36, 94, 100, 5, 10}, {1, 30, 35, 95, 100, 5, 10}};
    /**
     * Game loop thread started once by startGameThread.
     */
    private Thread gameThread;
    public RecordStore recordStore;
    /**
     * Ace chance out of 101 per rank, for human serves struck with an empty bar.
     */
    private static final byte aceChances[];
    /**
     * Index of the last tone started, or -1 before any.
     */
    private int currentSound = -1;
    /**
     * Held-key flags set in keyPressed and cleared in keyReleased or resetPoint; the game thread
     * reads them each frame.
     */
    private boolean forehandLeftHeld = false;
    private boolean forehandCenterHeld = false;
    private boolean forehandRightHeld = false;
    private boolean backhandLeftHeld = false;
    private boolean backhandCenterHeld = false;
    private boolean backhandRightHeld = false;
    private boolean globeLeftHeld = false;
    private boolean globeRightHeld = false;
    private boolean moveUpHeld = false;
    private boolean moveDownHeld = false;
    private boolean moveLeftHeld = false;
    private boolean moveRightHeld = false;
    /**
     * Nokia DirectGraphics from the loading screen's paint, used for mirrored drawing.
     */
    public DirectGraphics directGraphics;
    public Image netImage;
    public int reserveCounterA = 0;
    public int reserveCounterB = 0;

    static {
        // Fills the static tables. soundSizes must match the byte lengths of the .ott files,
        // because readResource allocates and reads exactly that many bytes.
        sprites = new Image[33];
        playerFrames = new Image[13];
        opponentFrames = new Image[12];
        soundSizes = (new short[] {
            17, 24, 49, 21, 123, 51, 19, 27, 30, 26
        });
        sounds = new Sound[10];
        playerFrameMetrics = (new byte[][]{
            new byte[] {
            11, 40, 12, 15, 17, 13, 15, 12, 11, 11,
            13, 15, 17
        }, new byte[] {
            4, 23, 14, 13, 14, 12
        }, new byte[] {
            3, 23, 16, 12, 14
        }, new byte[] {
            5, 24, 12, 14, 12, 13, 14
        }, new byte[] {
            3, 20, 13, 12, 12
        }, new byte[] {
            4, 20, 22, 22, 21, 19
        }, new byte[] {
            4, 20, 19, 23, 20, 20
        }, new byte[] {
            4, 19, 17, 18, 14, 15
        }, new byte[] {
            4, 20, 12, 11, 12, 12
        }, new byte[] {
            4, 26, 14, 19, 19, 12
        }, new byte[] {
            4, 27, 15, 14, 16, 13
        }, new byte[] {
            5, 20, 21, 29, 23, 13, 14
        }, new byte[] {
            5, 22, 22, 32, 21, 17, 16
        }
        });
        courtGeometry = (new int[][]{
            {
                0, 93, 13, -12
            }, {
                9, 57, 11, 8
            }
        });
        courtLimits = (new byte[][]{
            new byte[] {
            1, 8
        }, new byte[] {
            0, 9
        }
        });
        aceChances = (new byte[] {
            15, 15, 13, 13, 13, 11, 11, 11, 9, 9, 9, 7, 7, 7, 5, 5, 5
        });
    }
}
