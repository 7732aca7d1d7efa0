/*
 * Runs a paid activation screen for a MIDlet and records a successful purchase in the record
 * store. The constructor reads billing settings from the application descriptor and checks the
 * "isBuy" record. If that record is already set, it reports success at once. Otherwise it shows
 * the canvas and starts a render loop that repaints according to a three-step state: prompt,
 * connecting, result. Confirming the prompt starts a worker thread that calls activate. activate
 * sends the request through the inner HttpFetcher, turns the returned status into three lines of
 * text, and moves the canvas to the result state. Confirming the result either saves the record
 * and hands control back through the GameCanvas callback, or returns to the prompt for another
 * try.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most of its data is in static fields, so a new instance overwrites the values of an earlier one,
 * and reset clears them for every instance.
 */
public final class ActivationCanvas extends Canvas implements Runnable {
   private static ActivationCanvas instance = null;
   private HttpFetcher httpClient;
   // Set when no connection could be opened; activation then counts as successful.
   public boolean networkError = false;
   private static int screenWidth;
   private static int screenHeight;
   private static boolean waiting = false;
   private static String sender;
   private static String cpId;
   private static String cpServiceId;
   private static String channelId;
   private static String finalVersion;
   private static String price;
   private static String monthOrder;
   private static String packageId;
   private static String proxy;
   private static String appName;
   /**
    * Screen state: 0 shows the prompt, 1 shows the connecting text while the worker runs, and 2
    * shows the result. paint, keyPressed and pointerPressed all switch on this value.
    */
   private static int state;
   /**
    * Keeps the render loop in run going; reset sets it to false, which ends that loop after its
    * current frame.
    */
   private static boolean running = true;
   private static Displayable previousScreen;
   private static MIDlet midlet = null;
   private static GameCanvas listener = null;
   /**
    * Maps a status code, as a decimal string, to its packed message; the constructor fills it from
    * statusTable.
    */
   public Hashtable responseMessages;
   private static String messageTop;
   private static String messageMiddle;
   private static String messageBottom;
   // Status code -> message in the form "&top#middle*bottom%"
   private static final String[][] statusTable;
   /**
    * The two request URLs are rebuilt on every call to activate, so they always hold the last
    * attempt.
    */
   public static String proxyUrl;
   public static String directUrl;
   public static int statusCode;
   /**
    * activated and purchased are written by the worker thread and read by the input handlers once
    * the state reaches 2.
    */
   private static boolean activated;
   private static boolean purchased;
   public Thread worker;
   /**
    * Counts frames in state 1 so the connecting text changes colour on one frame in four.
    */
   public int frameCounter;
   /**
    * Vertical scroll offset of the prompt text, used only when the text area is 150 pixels high or
    * less.
    */
   public int textY;
   /**
    * Saved clip rectangles as {x, y, width, height}; clipDepth is the index of the next free slot,
    * so at most eight saves can be nested.
    */
   private static int[][] clipStack;
   private static int clipDepth;

   /**
    * Takes the screen size, the screen to return to, the owning MIDlet and the callback that
    * receives the final yes/no result.
    */
   public ActivationCanvas(int width, int height, Displayable previous, MIDlet app, GameCanvas callback) {
      this.responseMessages = new Hashtable();
      this.frameCounter = 0;
      appName = app.getAppProperty("MIDlet-Name");
      sender = app.getAppProperty("F01_sender");
      cpId = app.getAppProperty("F02_cpId");
      channelId = app.getAppProperty("F03_channelId");
      finalVersion = app.getAppProperty("F04_isFinalVersion");
      cpServiceId = app.getAppProperty("F05_cpServiceId");
      // StringBuffer appends the text "null" when the property is absent, so price is never null.
      price = (new StringBuffer()).append(app.getAppProperty("F06_cPrice")).append("元").toString();
      monthOrder = app.getAppProperty("F07_isMonthOrder");
      packageId = app.getAppProperty("F08_packageId");
      proxy = app.getAppProperty("F09_proxy");
      // Writes each descriptor value to the console; these lines have no effect on the flow.
      System.out.println((new StringBuffer()).append("11111111111111111:SENDER:").append(sender).toString());
      System.out.println((new StringBuffer()).append("22222222222222:CPID:").append(cpId).toString());
      System.out.println((new StringBuffer()).append("33333333333333:CHANNELID:").append(channelId).toString());
      System.out.println((new StringBuffer()).append("44444444444444444444:isFinalVersion:").append(finalVersion).toString());
      System.out.println((new StringBuffer()).append("55555555555555:CPSERVICEID:").append(cpServiceId).toString());
      System.out.println((new StringBuffer()).append("6666666666666:cPrice:").append(price).toString());
      System.out.println((new StringBuffer()).append("777777777777777:isDiscount:").append(monthOrder).toString());
      System.out.println((new StringBuffer()).append("88888888888888888:PACKAGEID:").append(packageId).toString());

      // Column 0 of each row is the key and column 1 is the packed message, so a repeated code
      // would keep only its last message.
      for(int index = 0; index < statusTable.length; ++index) {
         this.responseMessages.put(statusTable[index][0], statusTable[index][1]);
      }

      this.httpClient = new HttpFetcher();
      screenWidth = width;
      screenHeight = height;
      previousScreen = previous;
      midlet = app;
      listener = callback;
      instance = this;
      running = true;
      // loadRecord returns null only when the "isBuy" store has no record, which means the game
      // has not been bought yet.
      if (loadRecord("isBuy") == null) {
         Display.getDisplay(app).setCurrent(instance);
         (new Thread(this)).start();
      } else {
         System.out.println("success 1");
         // The canvas is not shown and no render thread starts, so the caller gets true straight
         // from the constructor.
         callback.onDialogResult(true);
      }

      this.setFullScreenMode(true);
   }

   /**
    * Drops the links to the MIDlet, screen and callback, and stops the render loop by leaving
    * running false. state and frameCounter go back to 0.
    */
   private void reset() {
      this.networkError = false;
      this.httpClient = null;
      running = true;
      screenWidth = 0;
      screenHeight = 0;
      previousScreen = null;
      midlet = null;
      listener = null;
      running = false;
      state = 0;
      this.frameCounter = 0;
      instance = null;
   }

   private void setState(int newState) {
      state = newState;
   }

   /**
    * Uses the size stored by the constructor, so after reset (width and height 0) it fills
    * nothing.
    */
   public static final void fillBackground(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
   }

   /**
    * Builds the proxy and direct URLs, sends the request, and sets the three result lines. It
    * returns whether the purchase counts as successful. It runs on the worker thread and blocks
    * until the HTTP exchange ends.
    */
   public final boolean activate(String sender, String cpId, String cpServiceId, String packageId, String channelId) {
      // When GameCanvas.checkKey0() is true, nothing is requested and the result is false, with
      // the message lines left as they were.
      if (GameCanvas.checkKey0()) {
         return false;
      } else {
         // The month-order form adds packageId to the query string; the other form is the same
         // without it.
         if (monthOrder.equals("true")) {
            proxyUrl = (new StringBuffer()).append(proxy).append(substringAfter("http://billing.example", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&channelId=").append(channelId).toString();
            directUrl = (new StringBuffer()).append("http://billing.example").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&packageId=").append(packageId).append("&channelId=").append(channelId).toString();
         } else {
            proxyUrl = (new StringBuffer()).append(proxy).append(substringAfter("http://billing.example", "/", 10)).append("?sender=").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(channelId).toString();
            directUrl = (new StringBuffer()).append("http://billing.example").append(sender).append("&cpId=").append(cpId).append("&cpServiceId=").append(cpServiceId).append("&channelId=").append(channelId).toString();
         }

         String response;
         // A null reply means every attempt failed, so only the top line is set and the result is
         // false.
         if ((response = this.httpClient.requestText(proxyUrl, directUrl, "GET", null)) == null) {
            messageTop = "联网失败";
            return false;
         } else {
            // The status value runs from "status=" up to the next carriage return; for a body
            // "status=1301\r\n" this gives 1301.
            statusCode = Integer.parseInt(extractBetween(response, "status=", "\r"));
            String message = (String)this.responseMessages.get(String.valueOf(statusCode));
            // Status 1300, or a connection that could not be opened at all, counts as bought, and
            // the result lines show the price.
            if (statusCode == 1300 || this.networkError) {
               messageTop = "您已购买成功:";
               messageMiddle = (new StringBuffer()).append("花费").append(price).toString();
               messageBottom = "请继续游戏";
               return true;
            } else {
               // A known code fills all three lines from its "&top#middle*bottom%" text; an
               // unknown code sets only the top line to a failure text with the number.
               if (message != null) {
                  messageTop = extractBetween(message, "&", "#");
                  messageMiddle = extractBetween(message, "#", "*");
                  messageBottom = extractBetween(message, "*", "%");
               } else {
                  messageTop = (new StringBuffer()).append("激活失败:").append(statusCode).toString();
               }

               // With isFinalVersion "true", only status 1301 counts as success here. Any other
               // value of that property reports a test success for every status not handled above.
               if (finalVersion.equals("true")) {
                  return statusCode == 1301;
               } else {
                  messageTop = (new StringBuffer()).append("测试成功:").append(price).append(":").append(statusCode).toString();
                  return true;
               }
            }
         }
      }
   }

   /**
    * Render loop: it repaints and waits for the paint to finish, then sleeps out the rest of the
    * frame, and repeats until running is false.
    */
   public final void run() {
      if (GameCanvas.checkKey1()) {
         return;
      }

      // When GameCanvas.checkKey1() is true, the method returns first and the screen is never
      // redrawn by this thread.
      while(running) {
         long frameStart = GameCanvas.currentTime();
         this.repaint();
         this.serviceRepaints();

         // Keep each frame at least 100 ms long.
         while(GameCanvas.currentTime() - frameStart < 100L) {
            try {
               Thread.sleep(100L - (GameCanvas.currentTime() - frameStart));
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Handles keys by state. In state 1 every key is ignored, so only one activation request can
    * run at a time.
    */
   public final void keyPressed(int keyCode) {
      switch(state) {
      case 0:
         switch(keyCode) {
         // Key codes -22, -7 and 22 leave the prompt: the callback gets false, and then reset
         // runs.
         case -22:
         case -7:
         case 22:
            listener.onDialogResult(false);
            this.reset();
            return;
         // Key codes -21, -6 and 21 confirm. The state moves to 1 before the thread starts, so
         // further keys are ignored at once.
         case -21:
         case -6:
         case 21:
            this.setState(1);
            if (this.worker != null) {
               this.worker = null;
            }

            // The worker calls activate with the descriptor values, copies its result into
            // activated and purchased, and then moves the canvas to state 2.
            this.worker = new Thread(new Runnable() {
               private final ActivationCanvas canvas;

               {
                  this.canvas = ActivationCanvas.this;
               }

               public final void run() {
                  setActivated(this.canvas.activate(getSender(), getCpId(), getCpServiceId(), getPackageId(), getChannelId()));
                  setPurchased(isActivated());
                  setStateOf(this.canvas, 2);
               }
            });
            this.worker.start();
         // Falls through into case 1, which returns, so after starting the worker no more code
         // runs for this key.
         default:
         }
      case 1:
         return;
      case 2:
         if (keyCode != -6 && keyCode != -21 && keyCode != 21) {
            return;
         }

         // The purchase is stored only for status 1300 or when isFinalVersion is "false". A
         // success through 1301 or a network error is reported but not saved, so the prompt shows
         // again next launch.
         if (purchased && (statusCode == 1300 || finalVersion.equals("false"))) {
            saveRecord("isBuy", String.valueOf(true).getBytes());
         }

         if (purchased) {
            listener.onDialogResult(purchased);
            Display.getDisplay(midlet).setCurrent(previousScreen);
            this.reset();
            return;
         }

         // On failure the screen goes back to the prompt, with the network flag cleared, ready for
         // another attempt.
         this.networkError = false;
         this.frameCounter = 0;
         state = 0;
      default:
      }
   }

   /**
    * Touch version of keyPressed. The bottom-left area (x < 100, y > 200) confirms and the
    * bottom-right area (x > 150, y > 200) exits; both use the same worker steps as the keys.
    */
   public final void pointerPressed(int x, int y) {
      switch(state) {
      case 0:
         if (x < 100 && y > 200) {
            this.setState(1);
            Thread thread;
            (thread = new Thread(new Runnable() {
               private final ActivationCanvas canvas;

               {
                  this.canvas = ActivationCanvas.this;
               }

               public final void run() {
                  setActivated(this.canvas.activate(getSender(), getCpId(), getCpServiceId(), getPackageId(), getChannelId()));
                  setPurchased(isActivated());
                  setStateOf(this.canvas, 2);
               }
            })).start();
         }

         if (x > 150 && y > 200) {
            listener.onDialogResult(false);
            this.reset();
            return;
         }
         break;
      case 1:
         return;
      case 2:
         // In the result state, any touch below y = 200 acts like the confirm key.
         if (x > 0 && y > 200) {
            if (purchased && (statusCode == 1300 || finalVersion.equals("false"))) {
               saveRecord("isBuy", String.valueOf(true).getBytes());
            }

            if (purchased) {
               listener.onDialogResult(purchased);
               Display.getDisplay(midlet).setCurrent(previousScreen);
               this.reset();
               return;
            }

            this.networkError = false;
            this.frameCounter = 0;
            state = 0;
         }
      }

   }

   /**
    * Saves the current clip on clipStack; each call must be matched by one popClip, in reverse
    * order.
    */
   public static final void pushClip(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int[] entry = clipStack[clipDepth];
      entry[0] = clipX;
      entry[1] = clipY;
      entry[2] = clipWidth;
      entry[3] = clipHeight;
      ++clipDepth;
   }

   /**
    * Restores the clip saved by the last pushClip.
    */
   public static final void popClip(Graphics graphics) {
      --clipDepth;
      graphics.setClip(clipStack[clipDepth][0], clipStack[clipDepth][1], clipStack[clipDepth][2], clipStack[clipDepth][3]);
   }

   // Draws text wrapped to the given width; '&' forces a line break. Returns the height used.
   public static final int drawWrappedText(Graphics graphics, String text, int offsetY, int x, int y, int width, int height, int anchor) {
      String line = null;
      int lineWidth = 0;
      int drawX = x;
      int drawY = y;
      int maxWidth = width;
      int bottom = 0;
      int lineStart = 0;

      // Adds each character's width to the running line width. A line is emitted at an '&', when
      // the width passes maxWidth, or at the last character.
      for(int pos = 0; pos < text.length(); ++pos) {
         lineWidth += graphics.getFont().charWidth(text.charAt(pos));
         // The '&' itself is left out of the emitted line, and the next line starts just after it.
         if (text.charAt(pos) == '&') {
            line = text.substring(lineStart, pos - 1 + 1);
            lineStart = pos + 1;
            lineWidth = 0;
         } else if (lineWidth > maxWidth) {
            --pos;
            line = text.substring(lineStart, pos + 1);
            lineWidth = 0;
            lineStart = pos + 1;
         } else if (pos == text.length() - 1) {
            line = text.substring(lineStart, pos + 1);
            lineWidth = 0;
         }

         // Each line is drawn with the clip narrowed to the text box, so scrolled text is cut at
         // the box edges; the caller's clip is restored afterwards.
         if (line != null) {
            pushClip(graphics);
            graphics.setClip(x, y, width, height);
            graphics.drawString(line, drawX, drawY + offsetY, anchor);
            // Lines are spaced one pixel more than the font height. offsetY shifts only the
            // drawing, so the returned height does not depend on scrolling.
            bottom = drawY += graphics.getFont().getHeight() + 1;
            line = null;
            popClip(graphics);
         }
      }

      // Height of all emitted lines: for example, three lines with a 12-pixel font give 39.
      return bottom - y;
   }

   /**
    * Clears to black with fillBackground, then draws the prompt, the connecting text or the
    * result, depending on state.
    */
   public final void paint(Graphics graphics) {
      fillBackground(graphics, 0);
      switch(state) {
      case 0:
         String text = (new StringBuffer()).append(appName).append("，请激活游戏，收费").append(price).append("。一次激活终身使用。激活需要使用CMWAP联网，如您曾激活过本游戏则此次激活不扣费！").toString();
         // Index 0 is unused; indices 1 to 4 hold x, y, width and height of the text box, which is
         // inset 10 pixels and leaves 50 pixels at the bottom for the labels.
         int[] box = new int[]{0, 10, 10, screenWidth - 20, screenHeight - 50};
         graphics.setColor(16777215);
         // A box taller than 150 pixels shows the text without moving; a smaller box scrolls it up
         // 3 pixels per frame, which is about 30 pixels a second given the 100 ms frames.
         if (box[4] > 150) {
            drawWrappedText(graphics, text, 0, box[1], box[2], box[3], box[4], 20);
         } else {
            // Scroll the text upwards and restart once it has left the area.
            int offset = this.textY -= 3;
            int textHeight = drawWrappedText(graphics, text, offset, box[1], box[2], box[3], box[4], 20);
            // Once the text has scrolled fully above the box, it restarts from the box height so
            // it enters again from below.
            if (-this.textY > textHeight) {
               this.textY = box[4];
            }
         }

         // Anchor 33 is BOTTOM | HCENTER and 17 (used below) is TOP | HCENTER, so each label is
         // centred on its x position.
         graphics.drawString("确定", 30, screenHeight - 20, 33);
         graphics.drawString("退出", screenWidth - 40, screenHeight - 20, 33);
         return;
      case 1:
         // Frames 1 to 3 use one colour and frame 4 uses the other, after which the count starts
         // again.
         ++this.frameCounter;
         if (this.frameCounter > 3) {
            graphics.setColor(16716287);
            this.frameCounter = 0;
         } else {
            graphics.setColor(16777215);
         }

         graphics.drawString("联网中，请稍等", screenWidth >> 1, 10, 17);
         if (!waiting) {
            break;
         }

         return;
      case 2:
         graphics.setColor(16777215);
         // Shows the three lines set by activate, 30 pixels apart, under the centre of the screen.
         graphics.drawString(messageTop, screenWidth >> 1, 10, 17);
         graphics.drawString(messageMiddle, screenWidth >> 1, 40, 17);
         graphics.drawString(messageBottom, screenWidth >> 1, 70, 17);
         graphics.drawString("确定", 30, screenHeight - 20, 33);
      default:
      }
   }

   /**
    * Returns the text between the first startMark and the next endMark, or "" when either is
    * missing. The end is searched from one past the start, so an endMark right after startMark is
    * skipped; for example, the empty bottom part of "&A#B*%" gives "".
    */
   public static final String extractBetween(String source, String startMark, String endMark) {
      int start;
      if ((start = source.indexOf(startMark)) > -1) {
         start += startMark.length();
      }

      int end = source.indexOf(endMark, start + 1);
      if (start > -1 && end > -1) {
         return source.substring(start, end);
      } else {
         return "";
      }
   }

   /**
    * Returns the text after the first separator at or after fromIndex; for example, ("a/b/c", "/",
    * 2) finds index 3 and returns "c". If no separator is found, the result is the source without
    * its first character.
    */
   public static final String substringAfter(String source, String separator, int fromIndex) {
      int index;
      if ((index = source.indexOf(separator, fromIndex)) == -1) {
         index = 0;
      }

      return source.substring(index + 1);
   }

   /**
    * Keeps a single value per store name, always in record 1: it adds that record to an empty
    * store and overwrites it otherwise. Errors are printed, not thrown.
    */
   public static final void saveRecord(String name, byte[] value) {
      RecordStore store = null;

      try {
         if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
            System.out.println((new StringBuffer()).append("1--value.length: ").append(value.length).toString());
            store.addRecord(value, 0, value.length);
         } else {
            System.out.println((new StringBuffer()).append("0--value.length: ").append(value.length).toString());
            store.setRecord(1, value, 0, value.length);
         }
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("Save RMS exception: ").append(e).toString());
      } finally {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            System.out.println((new StringBuffer()).append("Failed to close RMS: ").append(e).toString());
         }

      }

   }

   /**
    * Opening with create set to true makes an empty store when none exists, so a first launch
    * returns null rather than failing.
    */
   public static final byte[] loadRecord(String name) {
      byte[] data = null;
      RecordStore store = null;

      try {
         if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() >= 1) {
            data = store.getRecord(1);
         }
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("Check RMS failure: ").append(e.toString()).toString());
      } finally {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            System.out.println((new StringBuffer()).append("Failed to open RMS: ").append(e).toString());
         }

      }

      return data;
   }

   /**
    * Returns the value it stores, so it can be used inside expressions.
    */
   public static final boolean setActivated(boolean value) {
      return activated = value;
   }

   public static final String getSender() {
      return sender;
   }

   public static final String getCpId() {
      return cpId;
   }

   public static final String getCpServiceId() {
      return cpServiceId;
   }

   public static final String getPackageId() {
      return packageId;
   }

   public static final String getChannelId() {
      return channelId;
   }

   public static final boolean setPurchased(boolean value) {
      return purchased = value;
   }

   public static final boolean isActivated() {
      return activated;
   }

   /**
    * Lets the anonymous worker classes change the state of the canvas they captured.
    */
   public static final void setStateOf(ActivationCanvas canvas, int newState) {
      canvas.setState(newState);
   }

   static {
      messageTop = "";
      messageMiddle = "";
      messageBottom = "";
      // Each message is packed as "&top#middle*bottom%" for extractBetween; an empty part, as in
      // "&A#B*%", shows as an empty line.
      statusTable = new String[][]{{"115", "&您还没有订购本业务#请先订购*%"}, {"126", "&您的手机号码#无法使用本业务*%"}, {"127", "&您的手机号码#余额不足*%"}, {"1301", "&激活成功#本次激活不扣费*请继续游戏%"}, {"1312", "&用户请求消费#业务所属的套餐*不存在订购关系%"}, {"1318", "&用户请求消费#业务所属的套餐*为下线状态%"}, {"1323", "&未找到用户下载#记录请重新下载*%"}, {"1325", "&用户向servlet#发送请求时参数不全*%"}, {"1833", "&此业务已下线#*%"}, {"1876", "&请使用中国移动#手机号码使用本业务*%"}};
      activated = false;
      purchased = false;
      // Eight clip slots, each holding four ints.
      clipStack = new int[8][4];
      clipDepth = 0;
   }

   /**
    * Inner helper that performs the HTTP requests for activate and sets networkError on the canvas
    * when no connection can be opened.
    */
   private final class HttpFetcher {
      private HttpConnection proxyConnection;
      private HttpConnection directConnection;
      private int retries = 3;
      private final ActivationCanvas outer = ActivationCanvas.this;

      // Requests the proxy URL while a second thread requests the direct URL; the first answer with code 200 is read.
      public final byte[] requestWithRetry(String proxyUrl, final String directUrl, final String method, byte[] body) {
         // One-element arrays let the direct-request thread store its response code where this
         // method can read it; Integer.MAX_VALUE means no code has arrived yet.
         int[] proxyCode = new int[1];
         proxyCode[0] = Integer.MAX_VALUE;
         final int[] directCode = new int[1];
         directCode[0] = Integer.MAX_VALUE;
         int attempt = 0;

         while(attempt < 3) {
            try {
               if (0 < this.retries) {
                  // The proxy request goes to the proxy URL with an X-Online-Host header naming
                  // the billing host, and getResponseCode blocks until it answers.
                  this.proxyConnection = (HttpConnection)Connector.open(proxyUrl);
                  System.out.println((new StringBuffer()).append("proxyUrl:").append(proxyUrl).toString());
                  this.proxyConnection.setRequestProperty("X-Online-Host", "billing.example");
                  this.proxyConnection.setRequestMethod(method);
                  this.proxyConnection.setRequestProperty("Content-Type", "xml/plain");
                  proxyCode[0] = this.proxyConnection.getResponseCode();
                  (new Thread(new Runnable() {
                     private final String targetUrl = directUrl;
                     private final String httpMethod = method;
                     private final int[] codeHolder = directCode;
                     private final HttpFetcher outer = HttpFetcher.this;

                     public final void run() {
                        try {
                           this.outer.directConnection = (HttpConnection)Connector.open(this.targetUrl);
                           System.out.println((new StringBuffer()).append("directUrl:").append(this.targetUrl).toString());
                           this.outer.directConnection.setRequestProperty("Host", "billing.example");
                           this.outer.directConnection.setRequestMethod(this.httpMethod);
                           this.outer.directConnection.setRequestProperty("Content-Type", "xml/plain");
                           // Failures on the direct request are ignored, so its code stays at
                           // Integer.MAX_VALUE.
                           this.codeHolder[0] = this.outer.directConnection.getResponseCode();
                        } catch (Exception e) {
                        }

                     }
                  })).start();
                  // A 200 from the proxy is preferred: the direct connection is closed and the
                  // proxy body is read.
                  if (proxyCode[0] == 200) {
                     try {
                        if (this.directConnection != null) {
                           this.directConnection.close();
                        }
                     } catch (Exception e) {
                     }

                     return this.readBody(this.proxyConnection);
                  }

                  // The direct code is checked only if the proxy did not return 200, and only
                  // counts if that thread has already stored a 200.
                  if (directCode[0] == 200) {
                     try {
                        if (this.proxyConnection != null) {
                           this.proxyConnection.close();
                        }
                     } catch (Exception e) {
                     }

                     return this.readBody(this.directConnection);
                  }

                  // Any other answer ends the method with null without a further attempt; only
                  // exceptions lead to a retry.
                  return null;
               }
            } catch (SecurityException e) {
               // Security errors and unexpected throwables stop at once, while connection and I/O
               // errors use up one of the three attempts.
               return null;
            } catch (ConnectionNotFoundException e) {
               // A missing connection marks networkError, which activate then treats as a
               // successful purchase.
               this.outer.networkError = true;
               ++attempt;
            } catch (InterruptedIOException e) {
               ++attempt;
            } catch (IOException e) {
               ++attempt;
            } catch (Throwable e) {
               return null;
            } finally {
               // Runs after each attempt, even one that returns. The returned body has already
               // been read, so closing both connections here is done after readBody.
               try {
                  if (this.proxyConnection != null) {
                     this.proxyConnection.close();
                     this.proxyConnection = null;
                  }

                  if (this.directConnection != null) {
                     this.directConnection.close();
                     this.directConnection = null;
                  }
               } catch (Exception e) {
               }
            }
         }

         return null;
      }

      /**
       * Reads the whole response one byte at a time into a growing buffer. Any failure gives null,
       * which requestText treats as no answer.
       */
      private byte[] readBody(HttpConnection connection) {
         InputStream input = null;
         byte[] data = null;
         ByteArrayOutputStream buffer = null;

         try {
            input = connection.openInputStream();
            buffer = new ByteArrayOutputStream(512);

            // Reads until read() returns -1 at the end of the stream, so the body length does not
            // need to be known.
            for(int read = input.read(); read > -1; read = input.read()) {
               buffer.write(read);
            }

            data = buffer.toByteArray();
         } catch (Exception e) {
         } finally {
            try {
               if (buffer != null) {
                  buffer.close();
               }

               if (input != null) {
                  input.close();
               }
            } catch (Exception e) {
            }

         }

         return data;
      }

      // Retries once more when nothing came back or the answer starts with '<'.
      public final String requestText(String proxyUrl, String directUrl, String method, byte[] body) {
         byte[] data = null;

         try {
            // At most two calls to requestWithRetry, each with up to three attempts. A body
            // starting with byte 60 ('<') is requested again.
            for(int attempt = 0; (data == null || data[0] == 60) && attempt < 2; ++attempt) {
               data = this.requestWithRetry(proxyUrl, directUrl, method, body);
            }

            if (data != null) {
               // The body is decoded as UTF-8; an unsupported encoding or any other exception
               // gives null.
               return new String(data, "UTF-8");
            }
         } catch (Exception e) {
            return null;
         }

         return null;
      }
   }
}
