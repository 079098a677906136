/*
 * Renders circular avatar bitmaps for contacts, calls, messages and conferences. For a contact it
 * tries a photo first, then up to two letters of initials, then a default icon. On first use the
 * single enum instance builds one 100 by 100 base circle per AvatarStyle (a border ring around a
 * fill of radius 48) and a 96 by 96 mask that is opaque outside its circle. Photos and icons go
 * through the mask so only the inner disc is kept, and are then drawn 2 pixels in on the style's
 * base circle; initials are drawn centred on it. The one Paint and the text bounds are shared and
 * changed by every drawing call.
 */
package com.belrorix.voxox.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.util2.AppLog;
import app.util2.ContactPhotos;
import app.util2.LocaleUtils;
import app.util2.PhoneNumberHelper;

import com.digi.omni.R;
import com.belrorix.voxox.internal.datatypes.PhoneNumber;

public enum AvatarManager
{
   /**
    * Its constructor runs once, on first access, and needs VoxoxApp.getInstance() to be set by
    * then, because resources and display metrics are read through it.
    */
   INSTANCE;

   /**
    * Chooses which default icon getDefaultAvatar frames when no photo or initials are available;
    * Contact and Messaging use the same drawable.
    */
   private enum AvatarType
   {
      Calling,
      Contact,
      Messaging,
      Conference
   }

   /**
    * Selects the base circle, fill colour, text colour and typeface. WithColor and
    * WithColorForContactDetails fill with the avatar background colour and Transparent with the
    * transparent colour; WithColorForContactDetails also has its own text colour and a thin
    * typeface.
    */
   public enum AvatarStyle
   {
      WithColor,
      WithColorForContactDetails,
      Transparent
   }

   private final Typeface typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
   /**
    * Reused by drawInitials to measure initials, so it keeps the last measured text between calls.
    */
   private final Rect textBounds = new Rect();
   // Common used bitmaps
   private Bitmap circleMask;
   /**
    * Base circles per style, built once by initCircleBitmaps; frameBitmap and drawInitials create
    * their results from these.
    */
   private Bitmap withColorAvatar;
   private Bitmap contactDetailsAvatar;
   private Bitmap transparentAvatar;
   /**
    * Default icons rendered at the density scale by loadDefaultIcons and framed again per style on
    * each getDefaultAvatar call.
    */
   private Bitmap callingDefault;
   private Bitmap contactDefault;
   private Bitmap messagingDefault;
   private Bitmap conferenceDefault;
   /**
    * Uses SRC transfer mode, so each shape drawn with it replaces the destination pixels, alpha
    * included, instead of blending; this lets the inner fill and the transparent mask circle
    * overwrite what lies beneath.
    */
   private Paint paint;
   // state
   private int transparentColor;
   private int withColorBackground;
   private int avatarForeground;
   private int contactDetailsForeground;
   private int avatarBorder;
   /**
    * Fixed by initCircleBitmaps: a 100 pixel square, a ring from radius 48 to 50, centred at
    * 50,50.
    */
   private int avatarWidth;
   private int avatarHeight;
   private float innerRadius;
   private float innerCenterY;
   private float centerX;
   private float centerY;
   /**
    * Density the default icons are sized for; drawableToBitmap multiplies intrinsic sizes by
    * baseDensity / density.
    */
   private float baseDensity = 2.0f;
   private float density;
   private float scale;

   AvatarManager()
   {
      Context context = VoxoxApp.getInstance();

      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      display.getMetrics(metrics);
      density = metrics.density;
      // With a display density of 3, scale is 2 / 3, so an icon 144 pixels wide is rendered 96
      // wide, the size of the mask.
      scale = baseDensity / density;

      // Colours have to be read before initPaint, because initCircleBitmaps paints the border and
      // the fills with them.
      this.transparentColor = ContextCompat.getColor(context, R.color.colorBgTransparent);
      this.withColorBackground = ContextCompat.getColor(context, R.color.colorAvatarBg);
      this.avatarForeground = ContextCompat.getColor(context, R.color.colorAvatarFg);
      this.contactDetailsForeground = ContextCompat.getColor(context, R.color.colorAvatarForContactDetailsFg);
      this.avatarBorder = ContextCompat.getColor(context, R.color.colorAvatarBorder);

      initPaint();
      // Runs after scale is set, since drawableToBitmap sizes each icon with it.
      loadDefaultIcons();
   }

   private int getForegroundColor(AvatarStyle style)
   {
      int color = this.avatarForeground;

      switch(style)
      {
         case WithColor:
         case Transparent: color = this.avatarForeground; break;
         case WithColorForContactDetails: color = this.contactDetailsForeground; break;
      }

      return color;
   }

   /**
    * All three styles map to 40, so the 0 start value is kept only for a style not listed.
    */
   private float getTextSize(AvatarStyle style)
   {
      float size = 0.0f;

      switch(style)
      {
         case WithColor:
         case Transparent:
         case WithColorForContactDetails: size = 40.0f; break;
      }

      return size;
   }

   /**
    * WithColorForContactDetails creates a sans-serif-thin typeface on every call; the other styles
    * reuse the light typeface field.
    */
   private Typeface getTextTypeface(AvatarStyle style)
   {
      Typeface typeface = this.typeface;

      switch(style)
      {
         case WithColor:
         case Transparent: typeface = this.typeface; break;
         case WithColorForContactDetails: typeface = Typeface.create("sans-serif-thin", Typeface.NORMAL); break;
      }

      return typeface;
   }

   /**
    * Uses the session's display name instead of a contact and has no photo step. drawInitials can
    * still return null when no word starts with A to Z, which also falls through to the framed
    * icon.
    */
   private Bitmap buildAvatar(AvatarType avatarType, AvatarStyle avatarStyle)
   {
      String name = getDisplayName();
      Bitmap bitmap = null;

      // get initials based on name, it will fallback to icons if no valid initials found
      if(hasValidName(name))
      {
         bitmap = drawInitials(name, avatarStyle);
      }

      if(bitmap == null)
      {
         bitmap = getDefaultAvatar(avatarType, avatarStyle);
      }

      return bitmap;
   }

   /**
    * Joins the account code and carrier with one space, or returns whichever one is non-empty, or
    * an empty string; for example code "ab" and carrier "cd" give "ab cd", whose initials are
    * "AC".
    */
   private String getDisplayName()
   {
      StringBuilder sb = new StringBuilder();
      VoxoxApp context = VoxoxApp.getInstance();
      String accountCode = SessionManager.INSTANCE.getAccountCode(context);
      String carrier = SessionManager.INSTANCE.getCarrierRaw(context);

      if(!TextUtils.isEmpty(accountCode))
      {
         sb.append(accountCode);
         if(!TextUtils.isEmpty(carrier))
         {
            sb.append(" ").append(carrier);
         }
      }
      else if(!TextUtils.isEmpty(carrier))
      {
         sb.append(carrier);
      }

      return sb.toString();
   }

   /**
    * Sets the shared geometry fields, then builds the base circle for one style and the mask. Each
    * call rebuilds circleMask with the same fixed size, so the mask from the last call is the one
    * kept.
    */
   private void initCircleBitmaps(AvatarStyle style)
   {
      int backgroundColor = getBackgroundColor(style);
      this.avatarWidth = 100;
      this.avatarHeight = 100;
      this.innerRadius = 48.0f;
      this.innerCenterY = 48.0f;
      this.centerX = this.avatarWidth / 2.0f;
      this.centerY = this.avatarHeight / 2.0f;

      Bitmap avatar = Bitmap.createBitmap(this.avatarWidth, this.avatarHeight, Bitmap.Config.ARGB_8888);
      Canvas c = new Canvas(avatar);
      // draw border, start with the whole circle
      this.paint.setColor(this.avatarBorder);
      // Full circle of radius 50 in the border colour; the fill of radius 48 drawn next overwrites
      // its middle and leaves a 2 pixel ring.
      c.drawCircle(this.centerX, this.centerY, this.centerX, this.paint);
      // fill background
      this.paint.setColor(backgroundColor);
      c.drawCircle(this.centerX, this.centerY, this.innerRadius, this.paint);

      // The mask is 96 by 96, the inner disc's diameter. It starts fully opaque, then the
      // transparent circle, written in SRC mode, clears its inside to alpha 0.
      Bitmap circleMask = Bitmap.createBitmap((int)(2 * this.innerRadius), (int)(2 * this.innerRadius), Bitmap.Config.ARGB_8888);
      Canvas c2 = new Canvas(circleMask);
      c2.drawARGB(255, 0, 255, 0);
      // fill background for cut out
      this.paint.setColor(Color.parseColor("#00000000"));
      // innerCenterY equals innerRadius, so the cleared circle sits in the middle of the mask.
      c2.drawCircle(this.innerRadius, this.innerCenterY, this.innerRadius, this.paint);

      this.circleMask = circleMask;

      switch(style)
      {
         case WithColor: this.withColorAvatar = avatar; break;
         case WithColorForContactDetails: this.contactDetailsAvatar = avatar; break;
         case Transparent: this.transparentAvatar = avatar; break;
      }
   }

   private void loadDefaultIcons()
   {
      Bitmap callingAvatar = drawableToBitmap(R.drawable.call_default);
      this.callingDefault = callingAvatar;

      Bitmap contact = drawableToBitmap(R.drawable.default_contact);
      this.contactDefault = contact;

      Bitmap messaging = drawableToBitmap(R.drawable.default_contact);
      this.messagingDefault = messaging;

      Bitmap conference = drawableToBitmap(R.drawable.conference);
      this.conferenceDefault = conference;
   }

   private void initPaint()
   {
      // Creates the shared paint and then builds all three base circles, which draw with it.
      this.paint = new Paint();
      this.paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
      this.paint.setTextSize(40.0f);
      this.paint.setTextScaleX(1.0f);
      this.paint.setAlpha(0);
      this.paint.setAntiAlias(true);
      this.paint.setTypeface(this.typeface);
      initCircleBitmaps(AvatarStyle.WithColor);
      initCircleBitmaps(AvatarStyle.WithColorForContactDetails);
      initCircleBitmaps(AvatarStyle.Transparent);
   }

   /**
    * Produces a 96 by 96 image. Bitmaps at least 96 wide are drawn from the top-left and cropped;
    * narrower ones are centred, e.g. a 60 by 60 icon gets left = top = (96 - 60) / 2 = 18.
    */
   private Bitmap applyMask(Bitmap bitmap, PorterDuff.Mode clipArea)
   {
      int width = this.circleMask.getWidth();
      int height = this.circleMask.getHeight();
      int left = 0;
      int top = 0;

      // small images have to be centered on destination avatar
      if(bitmap.getWidth() < width)
      {
         left = (width - bitmap.getWidth()) / 2;
         top = (height - bitmap.getHeight()) / 2;
      }

      Bitmap finalImage = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      // The DST_OUT mode keeps the part that is visible in the circle
      Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
      p.setXfermode(new PorterDuffXfermode(clipArea));
      // create the final image frame
      Canvas c = new Canvas(finalImage);
      // draw user image first
      c.drawBitmap(bitmap, left, top, null);
      // cut the user image
      c.drawBitmap(this.circleMask, 0, 0, p);
      // reset the paint Xfermode
      p.setXfermode(null);

      return finalImage;
   }

   /**
    * cutOutCircle returns an image the size of the mask, so the centring branch leaves left and
    * top at 0, and the +2 offset alone puts the 96 pixel disc inside the 100 pixel base: (100 -
    * 96) / 2 = 2.
    */
   private Bitmap frameBitmap(Bitmap bitmap, AvatarStyle style)
   {
      Bitmap avatar = getBaseBitmap(style);
      // cutOutCircle, because source images contains backgrounds, so it acts like a mask
      Bitmap image = cutOutCircle(bitmap);
      // create overlay
      Bitmap finalImage = Bitmap.createBitmap(avatar);
      Canvas c = new Canvas(finalImage);
      int left = 0;
      int top = 0;

      // small images have to be centered on destination avatar
      if(image.getWidth() < this.circleMask.getWidth())
      {
         left = (this.circleMask.getWidth() - image.getWidth()) / 2;
         top = (this.circleMask.getHeight() - image.getHeight()) / 2;
      }

      // put the user image inside the circle
      c.drawBitmap(image, left + 2, top + 2, null);

      return finalImage;
   }

   private Bitmap cutOutCircle(Bitmap bitmap)
   {
      return applyMask(bitmap, PorterDuff.Mode.DST_OUT);
   }

   private boolean hasValidName(String name)
   {
      // we want the second part of condition, so it will return true only if we have a name!
      return !TextUtils.isEmpty(name) && !PhoneNumberHelper.isPhoneLike(name);
   }

   /**
    * Returns null instead of a blank circle when the name gives no initials, so callers fall back
    * to the icon. The text is centred on 50,50 using the centre of its measured bounds: bounds
    * from -30 to 0 give exactCenterY -15 and a baseline at 65, so the glyphs span 35 to 65.
    */
   private Bitmap drawInitials(String name, AvatarStyle style)
   {
      Bitmap avatar = getBaseBitmap(style);
      String initials = getInitials(name);

      if(TextUtils.isEmpty(initials))
      {
         return null;
      }

      Bitmap finalImage = Bitmap.createBitmap(avatar);
      Canvas c = new Canvas(finalImage);
      final int middleX = this.avatarWidth / 2;
      final int middleY = this.avatarHeight / 2;

      this.paint.getTextBounds(initials, 0, initials.length(), this.textBounds);
      // Colour, size and typeface remain set on the shared paint after this call.
      this.paint.setColor(getForegroundColor(style));
      this.paint.setTextSize(getTextSize(style));
      this.paint.setTypeface(getTextTypeface(style));

      c.drawText(initials, middleX - this.textBounds.exactCenterX(), middleY - this.textBounds.exactCenterY(), this.paint);

      return finalImage;
   }

   /**
    * Any id of 0 or more is looked up; a missing photo gives null so createAvatar moves on to
    * initials.
    */
   private Bitmap loadPhotoAvatar(int contactId, AvatarStyle style)
   {
      Bitmap bitmap = null;

      if(contactId > -1)
      {
         bitmap = ContactPhotos.getContactPhoto(contactId);
         bitmap = bitmap != null ? frameBitmap(bitmap, style) : null;
      }

      return bitmap;
   }

   private int getBackgroundColor(AvatarStyle style)
   {
      int backgroundColor = this.withColorBackground;

      switch(style)
      {
         case WithColor:
         case WithColorForContactDetails: backgroundColor = this.withColorBackground; break;
         case Transparent: backgroundColor = this.transparentColor; break;
      }

      return backgroundColor;
   }

   private Bitmap getBaseBitmap(AvatarStyle style)
   {
      Bitmap avatar = this.withColorAvatar;

      switch(style)
      {
         case WithColor: avatar = this.withColorAvatar; break;
         case WithColorForContactDetails: avatar = this.contactDetailsAvatar; break;
         case Transparent: avatar = this.transparentAvatar; break;
      }

      return avatar;
   }

   /**
    * A null number, or one linked to several contacts, gets an empty name and id -1, which skips
    * both the photo and the initials and yields the default icon. Otherwise the normalized number
    * is the name, so initials appear only if PhoneNumberHelper.isPhoneLike rejects it.
    */
   private Bitmap createForNumber(PhoneNumber number, AvatarType kind, AvatarStyle style)
   {
      return number == null || number.hasMultipleContacts()
            ? createAvatar("", -1, kind, style)
            : createAvatar(number.getNormalizedNumber(), number.getAndroidId(), kind, style);
   }

   // Try first to load photo, secondly gets initials from name. it will fallback
   // to icons if no photo and no valid initials found.
   private Bitmap createAvatar(String name, int contactId, AvatarType avatarType, AvatarStyle style)
   {
      Bitmap bitmap = null;

      if(contactId > -1)
      {
         bitmap = loadPhotoAvatar(contactId, style);
      }

      if(bitmap == null && hasValidName(name))
      {
         bitmap = drawInitials(name, style);
      }

      if(bitmap == null)
      {
         bitmap = getDefaultAvatar(avatarType, style);
      }

      return bitmap;
   }

   /**
    * Frames the icon for the type again on every call; a type not matched here logs a warning and
    * returns null.
    */
   private Bitmap getDefaultAvatar(AvatarType avatarType, AvatarStyle style)
   {
      Bitmap bitmap = null;

      switch(avatarType)
      {
         case Contact:
            bitmap = frameBitmap(this.contactDefault, style);
            break;
         case Messaging:
            bitmap = frameBitmap(this.messagingDefault, style);
            break;
         case Calling:
            bitmap = frameBitmap(this.callingDefault, style);
            break;
         case Conference:
            bitmap = frameBitmap(this.conferenceDefault, style);
            break;
         default:
            AppLog.warn("AvatarManager", "Unknown Avatar Type: " + avatarType);
      }

      return bitmap;
   }

   /**
    * Renders the drawable at its intrinsic size times scale, so the drawable needs a positive
    * intrinsic width and height, which become the bitmap size.
    */
   private Bitmap drawableToBitmap(int drawableId)
   {
      VoxoxApp context = VoxoxApp.getInstance();
      Drawable drawable = ContextCompat.getDrawable(context, drawableId);
      int width = (int)(drawable.getIntrinsicWidth() * scale);
      int height = (int)(drawable.getIntrinsicHeight() * scale);
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(bitmap);

      drawable.setBounds(0, 0, width, height);
      drawable.draw(canvas);

      return bitmap;
   }

   /**
    * name must not be null, since it is trimmed before any check. Splits on runs of spaces, takes
    * the first letter of at most the first two words, uppercases it in the display locale and
    * keeps it only if it is A to Z; "mary ann lee" gives "MA", and "émile zola" gives "Z" because
    * É is outside that range.
    */
   public String getInitials(String name)
   {
      // cleanup name before we get initials
      name = name.trim();
      String initials = "";

      // safe check
      if(TextUtils.isEmpty(name) || PhoneNumberHelper.isPhoneLike(name))
      {
         return initials;
      }

      // separate names by space(s)
      String[] names = name.split(" +");
      int count = Math.min(2, names.length);

      for(int i = 0; i < count; i++)
      {
         String nameToken = names[i];
         String letter = nameToken.substring(0, 1).toUpperCase(LocaleUtils.getDisplayLocale());

         // use initial only if it's upper case between A .. Z
         if(letter.charAt(0) >= 'A' && letter.charAt(0) <= 'Z')
         {
            initials += letter;
         }
      }

      return initials;
   }

   /**
    * Unlike getMessagingIcon, this can show initials made from the session's account code and
    * carrier.
    */
   public Bitmap getMessagingAvatar(AvatarStyle style)
   {
      return buildAvatar(AvatarType.Messaging, style);
   }

   /**
    * This and the next three methods return the framed default icon only, never a photo or
    * initials.
    */
   public Bitmap getCallingAvatar(AvatarStyle style)
   {
      return getDefaultAvatar(AvatarType.Calling, style);
   }

   public Bitmap getConferenceAvatar(AvatarStyle style)
   {
      return getDefaultAvatar(AvatarType.Conference, style);
   }

   public Bitmap getContactAvatar(AvatarStyle style)
   {
      return getDefaultAvatar(AvatarType.Contact, style);
   }

   public Bitmap getMessagingIcon(AvatarStyle style)
   {
      return getDefaultAvatar(AvatarType.Messaging, style);
   }

   /**
    * Id -1 skips the photo lookup, so the result is initials from name or the calling icon.
    */
   public Bitmap getCallingAvatarByName(String name, AvatarStyle style)
   {
      return createAvatar(name, -1, AvatarType.Calling, style);
   }

   public Bitmap getContactAvatarById(int contactId, String name, AvatarStyle style)
   {
      return createAvatar(name, contactId, AvatarType.Contact, style);
   }

   public Bitmap getContactAvatarForNumber(PhoneNumber number, AvatarStyle style)
   {
      return createForNumber(number, AvatarType.Contact, style);
   }

   public Bitmap getMessagingAvatarForNumber(PhoneNumber number, AvatarStyle style)
   {
      return createForNumber(number, AvatarType.Messaging, style);
   }
}
