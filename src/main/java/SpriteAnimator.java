import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

    public boolean running = true, flipped = false, finished, paused;
    public LevelData owner;

    private int forcedFrame = -1, state[] = new int[4], loopStart = state[0];

    public SpriteAnimator(LevelData owner) {
        this.owner = owner;
    }

    public final void setSequence(int sequence, int resumePtr, boolean forceOverride) {
        if(forceOverride | sequence != state[1]) {
            state[1] = sequence;
            state[3] = state[2] = 0;
            state[0] = getFrame(state[1], state[2]);
            finished = false;
            forcedFrame = -1;
            loopStart = resumePtr;
        }
    }

    public final void setSequence(int sequence) {
        setSequence(sequence, -1, true);
    }

    private boolean advance() {
        boolean ok = false;
        if(++ state[3] >= owner.animations[state[1]][1 + (state[2] << 1)]) {
            if(++ state[2] > owner.counts[state[1]] - 1) {
                state[2] = loopStart != -1 ? loopStart : 0;
                ok = true;
            }
            state[0] = getFrame(state[1], state[2]);
            state[3] = 0;
        }
        return ok;
    }

    private int getFrame(int sequence, int index) {
        return owner.animations[sequence][index << 1] & 0xff;
    }

    public final void paint(Graphics g, Image image, int x, int y, boolean forcePause) {
        if(!paused) {
            drawFrame(g, image, x, y, forcedFrame != -1 ? forcedFrame : state[0], flipped, false);
        }
        if(!forcePause) {
            if(forcedFrame == -1) {
                finished = advance();
            }
        }
    }

    public final void paint(Graphics g, Image[] image, int x, int y, boolean forcePause) {
        if(!paused) {
            drawFrame(g, image, x, y, forcedFrame != -1 ? forcedFrame : state[0], flipped, false);
        }
        if(!forcePause) {
            if(forcedFrame == -1) {
                finished = advance();
            }
        }
    }

    public final void drawFrame(Graphics g, Image image, int x, int y, int frameId, boolean xFlip, boolean yFlip) {
        short elements[] = owner.frames[frameId];
        for(int i = 0, transform, sx, sy, sw, sh; i < elements.length; i += 4) {
            for(int k = 1 + i, px = elements[k]*5, mask = elements[i] & 0xff; true;) {
                boolean flipX = xFlip ^ (mask & 1) != 0;
                boolean flipY = yFlip ^ (mask & 2) != 0;
                boolean rot = (mask & 4) != 0;
                int dx = xFlip ? x - elements[ ++ k] : x + elements[ ++ k];
                int dy = yFlip ? y - elements[ ++ k] : y + elements[ ++ k];
                px ++; sx = owner.values[px ++]; sy = owner.values[px ++]; sw = owner.values[px ++]; sh = owner.values[px ++];
                transform = rot ? ((flipX ? 0 : 1) + (flipY ? 2 : 0) + 4) : ((flipX ? 2 : 0) + (flipY ? 1 : 0));
                GameCanvas.drawTransformedImage(
                    image,          // draw to canvas
                    sx, sy, sw, sh, // sample from texture

                    // transformations as bitmask integers
                    transform,

                     // --------------------------------------------------------------------------------------
                     // rotation mirroring will screw up the sprite... correct it by adding back the dimensions.

                     // position (x, y), subtract any dimensions from flipping
                     dx - ((rot ^ flipX) ? (rot ? sh : sw) : 0),
                     dy - (flipY ? (rot ? sw : sh) : 0),

                    // anchor point
                    0 // top-left
                );
                break;
            }
        }
    }

    public final void drawFrame(Graphics g, Image[] image, int x, int y, int frameId, boolean xFlip, boolean yFlip) {
        short elements[] = owner.frames[frameId];
        for(int i = 0, transform, sx, sy, sw, sh; i < elements.length; i += 4) {
            for(int k = 1 + i, px = elements[k]*5, mask = elements[i] & 0xFF, img = owner.values[px++]; true;) {
                boolean flipX = xFlip ^ (mask & 1) != 0;
                boolean flipY = yFlip ^ (mask & 2) != 0;
                boolean rot = (mask & 4) != 0;
                int dx = xFlip ? x - elements[ ++ k] : x + elements[ ++ k];
                int dy = yFlip ? y - elements[ ++ k] : y + elements[ ++ k];
                sx = owner.values[px ++]; sy = owner.values[px ++]; sw = owner.values[px ++]; sh = owner.values[px ++];
                transform = rot ? ((flipX ? 0 : 1) + (flipY ? 2 : 0) + 4) : ((flipX ? 2 : 0) + (flipY ? 1 : 0));
                GameCanvas.drawTransformedImage(
                    image[img],     // draw to canvas
                    sx, sy, sw, sh, // sample from texture

                    // transformations as bitmask integers
                    transform,

                     // --------------------------------------------------------------------------------------
                     // rotation mirroring will screw up the sprite... correct it by adding back the dimensions.

                     // position (x, y), subtract any dimensions from flipping
                     dx - ((rot ^ flipX) ? (rot ? sh : sw) : 0),
                     dy - (flipY ? (rot ? sw : sh) : 0),

                    // anchor point
                    0 // top-left
                );
                break;
            }
        }
    }

}
