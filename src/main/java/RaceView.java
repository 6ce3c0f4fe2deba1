import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

/**
 * The race on the current track: sky, terrain, the player's car, the opponents and the traffic.
 */
final class RaceView {
    /** The terrain's texture, taken by TerrainManager.loadResources. */
    public static Texture2D terrainTexture;
    /** Cars drawn with headlights in this frame. */
    public static int headlightCount;
    public static boolean racing;

    static final int TOP_SPEED = 40;
    static final int CAMERA_HEIGHT = 60;
    static final int CAMERA_DISTANCE = 200;

    public RoadModel road;
    public Camera camera;
    public TerrainManager terrain;
    public AiCarManager cars;
    public AiCar player;
    public CarSprite playerCar;
    private RenderContext context;
    private Matrix view = new Matrix();
    private Matrix offset = new Matrix();

    /**
     * Loads the track behind the canvas' loading bar.
     */
    RaceView(MainCanvas canvas, int selected) throws IOException {
        // Loading runs on the loop thread, so every stage paints its own percent.
        canvas.paintProgress(0);
        road = new RoadModel(new DataUtil((byte) 3));
        camera = new Camera();
        // Made before TerrainManager, whose loadResources takes this texture.
        terrainTexture = new Texture2D(new Image2D(Image2D.RGB, Image.createImage(DataUtil.getString((byte) 5))));
        canvas.paintProgress(10);
        // TerrainManager.loadTiles walks this range tile by tile
        MainCanvas.tileProgressStart = 10;
        MainCanvas.tileProgressEnd = 70;
        terrain = new TerrainManager(road.segmentCount);
        canvas.paintProgress(70);
        context = new RenderContext();
        context.camera.setPerspective(32, 30000, 682);
        playerCar = new CarSprite(MenuData.carNames[selected], "player", MenuData.carHandling[selected], true,
                MenuData.carStats[selected]);
        cars = new AiCarManager(road, camera, new DataUtil((byte) 4), playerCar, true, 3, selected, true);
        canvas.paintProgress(90);
        player = new AiCar();
        player.active = true;
        player.assign(playerCar);
        // The player starts on segment 0, at the centre, stopped.
        player.place(0, 0, 0, 0, 0, 0);
        // MenuData.release dropped the shared light sprites
        CarSprite.initSprites();
        // Sets the view before the first paint.
        follow();
        racing = true;
        canvas.paintProgress(100);
    }

    /**
     * One frame: the player's speed from UP and DOWN, then every car moves on.
     */
    final void update(boolean accelerate, boolean brake) {
        if (brake) {
            // Braking takes 3 a frame, down to 0, and sets bit 2 of flags until released.
            player.speed = Math.max(0, player.speed - 3);
            playerCar.flags |= 2;
        } else {
            playerCar.flags &= ~2;
            if (accelerate) {
                // From a standstill, TOP_SPEED 40 takes 40 frames. Coasting loses 1 a frame.
                player.speed = Math.min(TOP_SPEED, player.speed + 1);
            } else if (player.speed > 0) {
                player.speed--;
            }
        }
        player.step();
        player.syncTransform();
        // Set before the opponents sync, so their visibility is measured from the player's new
        // segment.
        camera.playerSegment = player.segment;
        // AiCarManager.update moves only the traffic
        for (int i = 0; i < cars.aiCount; i++) {
            cars.aiCars[i].step();
            cars.aiCars[i].syncTransform();
        }
        cars.update();
        follow();
    }

    // The camera stands behind and above the player; the view matrix is its inverse
    private void follow() {
        // The offset (0, -60, -200) is in the car's own axes, so the camera turns with the car.
        camera.position.copyFrom(player.getTransform());
        offset.setIdentity();
        offset.y = -CAMERA_HEIGHT;
        offset.z = -CAMERA_DISTANCE;
        camera.position.multiplyBy(offset);
        view.setIdentity();
        // 165 units is about 14.5 degrees of tilt.
        view.rotateX(165);
        // The negative heading undoes the car's turn; the translation comes after, so view = R x
        // T(-p).
        view.rotateY(-road.heading[player.segment]);
        offset.setIdentity();
        offset.x = -camera.position.x;
        offset.y = -camera.position.y;
        offset.z = -camera.position.z;
        view.multiplyBy(offset);
    }

    final void paint(Graphics g) {
        headlightCount = 0;
        // Heading to degrees: 1024 gives 90.
        terrain.drawBackground(g, 0, road.heading[player.segment] * 360 / 4096);
        context.begin(g);
        // end runs in finally, so the target is released even if a draw throws.
        try {
            context.camera.setSourceMatrix(view);
            terrain.renderVisible(context, camera, 0);
            playerCar.draw(context, player.getTransform(), 0, 0);
            cars.draw(context);
        } finally {
            context.end();
        }
    }

    final void release() {
        racing = false;
        terrain.release();
        cars.release();
        playerCar.release();
        player.release();
        context.dispose();
        terrainTexture = null;
        terrain = null;
        cars = null;
        playerCar = null;
        player = null;
        context = null;
    }
}
