package com.norveza.common;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norveza.app.BookContentBagApp;
import com.norveza.app.BookContentLocalApp_TXT;
import com.norveza.app.BookContentLocalApp_UMD;
import com.norveza.beans.BookContentLineInfo;
import com.norveza.controller.BookContent;
import com.norveza.view.BookContentPageView;
import com.sq.sdk.log.Log4an;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 小说内容分页模型
 */
public class BookContentPageModel {

    /**
     * 前一次的行索引.
     */
    public int preIndex;
    /**
     * 控制器.
     */
    private BookContent context;
    /**
     * 页面视图.
     */
    private BookContentPageView mView;

    /**
     * Vertical shift in pixels added to every baseline when type 4 (scroll) pages are drawn. The
     * copy-mode overlay subtracts one row height from it, because the scroll pass starts its rows
     * at -1.
     */
    public float scrollOffset = 0;

    /**
     * Field initializers run before this body, so paint already exists here. settings is not set
     * by the constructor, so setPageSettings has to be called before any drawing or resolving.
     */
    public BookContentPageModel(BookContent context, BookContentPageView view) {
        this.context = context;
        this.mView = view;
        paint.setAntiAlias(true);
        // Fills the static set of characters that may not start a line. It is a HashSet, so
        // building several models does not grow it.
        initErrorChar();
    }

    /**
     * 电量.
     */
    public int battery;
    /**
     * 自动滚动offset.
     */
    public int autoScrollOffset;
    /**
     * 复制内容List.
     */
    private List<BookContentLineInfo> copyContentList;
    /**
     * 复制模式中使用的指定开始点坐标.
     */
    private PointF startPoint;
    /**
     * 复制模式中使用的指定结束点坐标.
     */
    private PointF endPoint;
    /**
     * main paint.
     */
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * book setting.
     */
    private BookContentPageSettings settings;
    /**
     * 缓存Picture.
     */
    private Picture cachePicture;
    /**
     * 自动滚动.drawable.
     */
    private GradientDrawable autoScrollDrawable;
    /**
     * 灰色.
     */
    private int gray = 0x60000000;
    /**
     * 复制内容StringBuffer.
     */
    private StringBuffer copyContent;
    /**
     * 格式对象.
     */
    private DecimalFormat formater = new DecimalFormat("#0.#");
    /**
     * SimpleDateFormat 对象.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    // 章节
    private String cur_dapter = "  本章:";

    /**
     * 准备一屏截图，根据当前状态，分别绘制到当前页、前页和后页上
     *
     * @param type 页面类型
     * @param mode 绘制模式
     * @see com.norveza.controller.BookContent
     */
    public void preparePicture(int type, int mode) {
        // Same as the three-argument form with reset false.
        preparePicture(type, mode, false);
    }

    /**
     * 绘制一页
     *
     * @param type 页面类型
     * @param mode 绘制模式
     * @see com.norveza.controller.BookContent
     */
    public void preparePicture(int type, int mode, boolean reset) {
        // Passes selection mode 0. In copy mode that keeps the end handle at or below the start
        // handle, as if the end handle were being dragged.
        preparePicture(type, mode, 0, reset);
    }

    /**
     * 画图
     *
     * @param type      类型
     * @param mode      模式
     * @param info      复制选区的调整方式
     * @param reset     重置
     */
    public void preparePicture(int type, int mode, int info, boolean reset) {
        // Without a current chapter list, nothing is recorded and every picture keeps whatever it
        // last held.
        if (context.currContent == null) {
            return;
        }

        // The size is read once and used for every beginRecording below, so all the page pictures
        // share the same bounds.
        final int w, h;

        w = getViewWidth();
        h = getViewHeight();

        // The selection overlay is recorded before any page branch runs, so types 0 and 4 can draw
        // it over the text. It reads copyContentList as left by the previous type 0 or 4 pass,
        // before those branches clear and rebuild it.
        if (settings.isCopyMode()) {

            if (cachePicture == null) {
                cachePicture = new Picture();
            }
            // Ends any recording that is still open before starting a new one. beginRecording
            // replaces whatever the picture held, so each pass shows only the current selection.
            cachePicture.endRecording();

            Canvas tempCanvas = cachePicture.beginRecording(w, h);
            // paint is shared with text drawing, so its color is saved here and restored once the
            // highlights are recorded.
            final int tempColor = paint.getColor();
            paint.setColor(0x300033FF);
            // Top of row 0 in the overlay's coordinate system. In scroll mode, copyContentList
            // begins with row -1, so the origin moves up one row height and down by scrollOffset.
            // Example: topSpace 40, text 30, spacing 10, scrollOffset 15 gives startY = 40 +
            // round(15 - 40) = 15.
            int startY = settings.getTopSpace() + (type == 4 ?
                    Math.round(scrollOffset - (settings.getTextSize()
                            + settings.getLineSpace())) : 0);

            // Keeps the end point at least one pixel right of the left margin, so the end scan
            // below always finds a character edge after it.
            if (endPoint.x <= settings.getLeftSpace()) {
                endPoint.x = settings.getLeftSpace() + 1;
            }
            // Neither handle may go above the middle of the first text row. Example: topSpace 40
            // and text size 30 clamp y to at least 55.
            if (startPoint.y < settings.getTopSpace() + settings.getTextSize() / 2) {
                startPoint.y = settings.getTopSpace() + settings.getTextSize() / 2;
            }

            if (endPoint.y < settings.getTopSpace() + settings.getTextSize() / 2) {
                endPoint.y = settings.getTopSpace() + settings.getTextSize() / 2;
            }
            // Lowest y a handle may take, near the middle of the last row: topSpace +
            // linesNum*(text + spacing) - spacing - text/2. Example: 10 rows, text 30, spacing 10,
            // topSpace 40 gives 40 + 400 - 10 - 15 = 415.
            final int bottomLimit = settings.getTopSpace() + context.linesNum
                    * (settings.getTextSize() + settings.getLineSpace())
                    - settings.getLineSpace() - settings.getTextSize()
                    / 2;
            if (startPoint.y > bottomLimit) {
                startPoint.y = bottomLimit;
            }
            if (endPoint.y > bottomLimit) {
                endPoint.y = bottomLimit;
            }
            // info tells which handle moved. For 0 and 2, the end is pushed down to the start. For
            // 1, the start is pulled up to the end. Other values leave the vertical order alone.
            switch (info) {
                case 0:
                case 2:
                    if (endPoint.y < startPoint.y) {
                        endPoint.y = startPoint.y;
                    }
                    break;
                case 1:
                    if (startPoint.y > endPoint.y) {
                        startPoint.y = endPoint.y;
                    }
                    break;
            }
            // -1 表示未设置
            int startX = -1, firstTop = -1;
            int endX = -1, endY = -1;
            // A new buffer on every copy-mode pass, so getCopyContent reflects only the latest
            // selection.
            copyContent = new StringBuffer();
            // Row k of copyContentList sits at the same screen row where the last page pass drew
            // it, including placeholder rows. Rows whose band lies wholly above or below the
            // selection are skipped.
            for (int i = 0; i < copyContentList.size(); i++) {

                // The box for row k runs from baseline - 5/6 of the text size down to baseline +
                // 1/6. Example: startY 40, text 30, spacing 10, k 2 gives top 40 + 60 + 20 + 5 =
                // 125 and bottom 155.
                final int top = settings.getTextSize() * i + startY + settings.getLineSpace() * i
                        + settings.getTextSize() / 6;
                final int bottom = top + settings.getTextSize();

                // Each row owns half the line spacing above and below it. A point lying in the gap
                // between two rows therefore belongs to exactly one of them.
                if (bottom + settings.getLineSpace() / 2f <= startPoint.y
                        || top - settings.getLineSpace() / 2f > endPoint.y) {
                    continue;
                }

                // Four cases follow: both handles in this row, only the start, only the end, or
                // the row lying wholly between them.
                final BookContentLineInfo info2 = copyContentList.get(i);
                // 正好一行
                if (top - settings.getLineSpace() / 2f <= startPoint.y
                        && bottom + settings.getLineSpace() / 2f > endPoint.y) {
                    // Forces the end to lie at least 0.1 px right of the start, so a one-row
                    // selection never has zero or negative width.
                    switch (info) {
                        case 0:
                        case 2:
                            if (endPoint.x <= startPoint.x) {
                                endPoint.x = startPoint.x + 0.1f;
                            }
                            break;
                        case 1:
                            if (startPoint.x >= endPoint.x) {
                                startPoint.x = endPoint.x - 0.1f;
                            }
                            break;
                    }
                    int startNum = 0;
                    // Scans prefixes j = 0..length for the first one whose right edge passes the
                    // start x. Character j-1 contains the point, and startX snaps to its left edge
                    // plus one. Example: characters at x 20, 50, 80, each 30 wide, start x 60: j =
                    // 2 is the first edge past it (80), so startNum 1 and startX 20 + 30 + 1 = 51.
                    for (int j = 0; j < info2.getContentStr().length() + 1; j++) {
                        if (startPoint.x < settings.getLeftSpace()
                                + getStringWidth(info2, 0, j)) {
                            startX = settings.getLeftSpace()
                                    + (j - 1 < 1 ? 0 : (int) getStringWidth(
                                    info2, 0, j - 1)) + 1;
                            startNum = j - 1 < 1 ? 0 : j - 1;
                            break;
                        }
                    }
                    int endNum = 0;
                    // Finds the first prefix whose right edge reaches the end x. endNum is
                    // exclusive, and endX is that edge. Example with the same line and end x 75: j
                    // = 2 gives edge 80, endNum 2, endX 80. The selection is then character 1
                    // alone.
                    for (int j = 0; j < info2.getContentStr().length() + 1; j++) {
                        if (endPoint.x <= settings.getLeftSpace()
                                + getStringWidth(info2, 0, j)) {
                            endNum = j;
                            endX = settings.getLeftSpace() + (int) getStringWidth(info2, 0, j);
                            break;
                        }
                    }

                    // A start point at or past the line's right edge snaps to the last character,
                    // so at least that one character stays selected.
                    if (startPoint.x >= (settings.getLeftSpace() + getStringWidth(info2))) {
                        startX = settings.getLeftSpace() + (int) (info2.getContentStr().length() == 0 ?
                                getStringWidth(info2) : getStringWidth(info2, 0, info2.getContentStr().length() - 1));
                        startNum = info2.getContentStr().length() == 0 ? 0 : info2.getContentStr().length() - 1;
                    }
                    if (endPoint.x < settings.getLeftSpace()) {
                        endX = (settings.getLeftSpace() + info2.getContentStr().length() == 0) ? 0
                                : (int) getStringWidth(info2, 0, 1);
                        endNum = info2.getContentStr().length() == 0 ? 0 : 1;
                    } else if (endPoint.x >= settings.getLeftSpace()
                            + getStringWidth(info2)) {
                        // An end point at or past the right edge takes the line through its last
                        // character.
                        endX = settings.getLeftSpace() + (int) getStringWidth(info2);
                        endNum = info2.getContentStr().length();
                    }
                    // Appends the characters in [startNum, endNum) and records one rectangle from
                    // startX to endX inside the row box.
                    copyContent.append(info2.getContentStr().substring(
                            startNum, endNum));
                    tempCanvas.drawRect(startX, top, endX, bottom, paint);
                } else if (top - settings.getLineSpace() / 2f <= startPoint.y) {
                    int startNum = 0;
                    for (int j = 0; j < info2.getContentStr().length() + 1; j++) {
                        if (startPoint.x < settings.getLeftSpace()
                                + getStringWidth(info2, 0,
                                j)) {
                            // The rectangle is recorded inside the scan, so it is drawn only when
                            // some character edge lies past the start x.
                            tempCanvas.drawRect(
                                    settings.getLeftSpace()
                                            + (j - 1 < 1 ? 0
                                            : getStringWidth(info2, 0, j - 1)),
                                    top,
                                    settings.getLeftSpace()
                                            + getStringWidth(info2), bottom, paint);

                            startX = settings.getLeftSpace()
                                    + (j - 1 < 1 ? 0 : (int) getStringWidth(
                                    info2, 0, j - 1)) + 1;
                            startNum = j - 1 < 0 ? 0 : j - 1;
                            break;
                        }
                    }
                    // A start point beyond the text highlights only the last character. An empty
                    // line gives start index 0 and contributes nothing.
                    if (startPoint.x >= settings.getLeftSpace()
                            + getStringWidth(info2)) {
                        startX = settings.getLeftSpace() + (int) (info2.getContentStr().length() == 0 ?
                                getStringWidth(info2) : getStringWidth(info2, 0, info2.getContentStr().length() - 1));

                        tempCanvas.drawRect(startX, top, settings.getLeftSpace()
                                + getStringWidth(info2), bottom, paint);
                        startNum = info2.getContentStr().length() == 0 ? 0 : info2.getContentStr().length() - 1;
                    }
                    // Takes everything from startNum to the end of the line.
                    copyContent.append(info2.getContentStr().substring(startNum));
                } else if (bottom + settings.getLineSpace() / 2f > endPoint.y) {
                    int endNum = 0;
                    // Last row of a multi-row selection. The scan starts at j = 1, so a point
                    // inside the first character still selects that character.
                    for (int j = 1; j < info2.getContentStr().length() + 1; j++) {
                        if (endPoint.x <= settings.getLeftSpace()
                                + getStringWidth(info2, 0, j)) {
                            tempCanvas.drawRect(settings.getLeftSpace(), top,
                                    settings.getLeftSpace() + getStringWidth(info2, 0, j), bottom, paint);
                            endNum = j;
                            endX = settings.getLeftSpace() + (int) getStringWidth(info2, 0, j);
                            break;
                        }
                    }
                    if (endPoint.x < settings.getLeftSpace() && info2.getContentStr().length() == 0) {
                        endX = settings.getLeftSpace();
                    }
                    // An end point past the text covers the whole line and replaces any partial
                    // rectangle recorded by the scan.
                    if (endPoint.x > settings.getLeftSpace()
                            + getStringWidth(info2)) {
                        tempCanvas.drawRect(settings.getLeftSpace(), top,
                                settings.getLeftSpace() + getStringWidth(info2), bottom, paint);
                        endX = settings.getLeftSpace() + (int) getStringWidth(info2);
                        endNum = info2.getContentStr().length();
                    }
                    // If the scan found no edge, endNum stays 0 and this row adds no text.
                    copyContent.append(info2.getContentStr().substring(0, endNum));
                } else {
                    // A row strictly between the handles is highlighted across its full text
                    // width, and its whole text is copied.
                    tempCanvas.drawRect(settings.getLeftSpace(), top,
                            settings.getLeftSpace() + getStringWidth(info2), bottom, paint);
                    copyContent.append(info2.getContentStr());
                }
                // firstTop keeps the top of the first touched row. endY is overwritten on every
                // touched row, so it ends as the bottom of the last one.
                if (firstTop < 0) {
                    firstTop = top;
                }
                // With zero spacing, a row's bottom equals the next row's top. The band test above
                // would then count that next row as touched on the following pass, so one pixel is
                // taken off.
                endY = bottom - (settings.getLineSpace() == 0 ? 1 : 0);
            }
            // Handles snap to the computed character edges and row bounds, so the controller shown
            // on screen sits on character boundaries.
            if (startX >= 0) {
                startPoint.x = startX;
            }
            if (firstTop >= 0) {
                startPoint.y = firstTop;
            }
            if (endX >= 0) {
                endPoint.x = endX;
            }
            if (endY >= 0) {
                endPoint.y = endY;
            }
            paint.setColor(tempColor);
        }
        switch (type) {
            // Type 0 records the current page into the view's default picture. It also rebuilds
            // copyContentList so that list index k matches screen row k.
            case 0:
                Picture currPicture = mView.getDefaultPagePicture();
                currPicture.endRecording();
                Canvas currCanvas = currPicture.beginRecording(w, h);
                if (copyContentList == null) {
                    copyContentList = new ArrayList<BookContentLineInfo>();
                } else {
                    copyContentList.clear();
                }

                // In auto-scroll, the freshly laid-out page is drawn only above autoScrollOffset.
                // The region below is filled later from cachePicture.
                if (settings.isAutoScroll()) {
                    currCanvas.save();
                    currCanvas.clipRect(0, 0, w, autoScrollOffset);
                }

                for (int i = 0; i < context.linesNum; i++) {
                    if (context.index + i >= 0 && context.index + i < context.currContent.size()) {
                        BookContentLineInfo info2;
                        info2 = context.currContent.get(context.index + i);
                        // Baseline of row i = topSpace + (i+1)*text + i*spacing, written into the
                        // y slots of the line's own xys array. Example: topSpace 40, text 30,
                        // spacing 10 gives 70 for row 0 and 110 for row 1.
                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace());
                        // Lines with a negative first index are drawn in fake bold, all others
                        // plain. The flag is changed only when it differs, because the paint keeps
                        // it between rows.
                        if (info2.getFirstIndex() >= 0 && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        // Lines flagged isFoot are drawn in the gray color, and the body color is
                        // put back right after.
                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }

                        // drawPosText places every character at its own x,y pair. Justification
                        // from setXYS and the baseline set above therefore both apply.
                        currCanvas.drawPosText(info2.getContentStr(), info2
                                .getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        // Every row, shown or empty, adds one entry, which keeps copy-mode row
                        // arithmetic aligned with the screen.
                        copyContentList.add(info2);
                    } else if (context.index + i < 0
                            && context.prevContent != null
                            && context.prevContent.size() + i + context.index >= 0
                            && context.prevContent.size() + i + context.index < context.prevContent
                            .size()) {
                        BookContentLineInfo info2 = context.prevContent.get(context.prevContent
                                .size()
                                + i + context.index);

                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace());
                        if (info2.getFirstIndex() >= 0
                                && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }

                        currCanvas.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        copyContentList.add(info2);
                    } else if (context.index + i >= context.currContent.size()
                            && context.nextContent != null
                            && context.index + i - context.currContent.size() >= 0
                            && context.index + i - context.currContent.size() < context.nextContent.size()) {
                        BookContentLineInfo info2;

                        info2 = context.nextContent.get(context.index + i
                                - context.currContent.size());
                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace());
                        if (info2.getFirstIndex() >= 0
                                && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }

                        currCanvas.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        copyContentList.add(info2);
                    } else {
                        // A row with no line in any chapter list gets an empty placeholder
                        // starting at the left margin.
                        copyContentList.add(new BookContentLineInfo(settings.getLeftSpace(),
                                settings.getLeftSpace(),
                                ""));
                    }
                }
                // 显示页码/时间/百分比信息
                if (context.index + context.linesNum - 1 >= 0 && context.index < context.currContent.size()) {

                    // The first page of the first chapter has no info bar; the rest of the page
                    // (autoscroll, copy overlay, redraw) still follows.
                    if (!(context.prevContent == null && (context.index + context.linesNum - 1) == 0)) {
                        drawInfo(currCanvas);
                    }
                }

                // Lower part of an auto-scroll page: a shadow gradient and a divider line at
                // autoScrollOffset, then the cached picture, all clipped to the region below the
                // divider.
                if (settings.isAutoScroll()) {
                    currCanvas.restore();
                    currCanvas.save();
                    currCanvas.clipRect(0, autoScrollOffset, w, h);
                    if (autoScrollDrawable == null) {
                        // Created once and reused. Only its bounds change from frame to frame.
                        autoScrollDrawable = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0x80111111,
                                     0x00111111});
                    }
                    // The gradient extends 2 dp past both text margins, and its height comes from
                    // settings. Example: density 2 widens each side by 4 px.
                    autoScrollDrawable.setBounds(settings.getLeftSpace()
                                    -
                                    Math.round(2 * BookContentPageSettings.density), autoScrollOffset, w - settings
                                    .getRightSpace()
                                    + Math.round(2 * BookContentPageSettings.density),
                            autoScrollOffset + settings.getAutoScrollDrawableHeight());
                    autoScrollDrawable.draw(currCanvas);
                    currCanvas.drawLine(settings.getLeftSpace()
                                    - Math.round(2 * BookContentPageSettings.density), autoScrollOffset,
                            w - settings.getRightSpace()
                                    + Math.round(2 * BookContentPageSettings.density),
                            autoScrollOffset, paint);
                    // cachePicture holds what type 6 last recorded, which is a copy of the default
                    // page as it was then.
                    currCanvas.drawPicture(cachePicture);
                    currCanvas.restore();
                }
                // The selection overlay is drawn last, so the highlights sit over the text.
                if (settings.isCopyMode()) {
                    cachePicture.draw(currCanvas);
                }
                // The copy controller receives the live handle points, with true only when the
                // book parameters have type "net". postInvalidate asks for a redraw and may be
                // called from any thread.
                if (settings.isCopyMode()) {
                    if (context.params != null && "net".equals(context.params.getType())) {
                        mView.showOrUpdateCopyController(startPoint, endPoint, true);
                    } else {
                        mView.showOrUpdateCopyController(startPoint, endPoint, false);
                    }
                    mView.postInvalidate();
                } else {
                    mView.postInvalidate();
                }

                break;
            // Type 1 fills cache picture 1 with the previous page. Mode 4 lays the page out from
            // its lines, and any other mode replays the default page.
            case 1:

                switch (mode) {
                    case 4: {
                        // One page before preIndex. Example: preIndex 20 and 10 rows gives index
                        // 10. On reset, a page past the end of the last chapter goes back to 0,
                        // and with a previous chapter it jumps to that chapter's first line.
                        int index = preIndex - context.getLinesNum();
                        if (reset && context.nextContent == null
                                && context.index >= context.currContent.size()) {
                            index = 0;
                        } else if (reset && context.prevContent != null) {
                            index = -context.prevContent.size();
                        } else if (index < 0
                                && context.linesNum + index - 1 > 0
                                && context.prevContent == null) {
                            index = 0;
                        }
                        Picture prevPicture = mView.getCachePicture1();
                        prevPicture.endRecording();
                        Canvas prevCanvas = prevPicture.beginRecording(w, h);
                        // Same row-to-chapter mapping and per-line paint handling as type 0,
                        // relative to the local index. copyContentList is not touched here.
                        for (int i = 0; i < context.linesNum; i++) {
                            if (i + index >= 0
                                    && i + index < context.currContent.size()) {
                                BookContentLineInfo info2;
                                info2 = context.currContent.get(i + index);

                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());

                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }
                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }

                                prevCanvas.drawPosText(info2.getContentStr(),
                                        info2.getXys(), paint);

                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }
                            } else if (i + index < 0
                                    && context.prevContent != null
                                    && context.prevContent.size() + i + index >= 0
                                    && context.prevContent.size() + i + index < context.prevContent
                                    .size()) {
                                BookContentLineInfo info2 = context.prevContent
                                        .get(context.prevContent.size() + i
                                                + index);
                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());
                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }

                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }
                                prevCanvas.drawPosText(info2.getContentStr(),
                                        info2.getXys(), paint);

                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }
                            } else if (i + index >= context.currContent.size()
                                    && context.nextContent != null
                                    && (i + index - context.currContent.size()) >= 0
                                    && (i + index - context.currContent.size()) < context.nextContent
                                    .size()) {
                                BookContentLineInfo info2;
                                info2 = context.nextContent.get(i + index
                                        - context.currContent.size());
                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());
                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }
                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }

                                prevCanvas.drawPosText(info2.getContentStr(),
                                        info2.getXys(), paint);

                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }
                            }

                        }

                        // The bar is drawn when the page lies wholly in an existing previous
                        // chapter or overlaps the current one.
                        if ((context.prevContent != null && context.linesNum
                                + index - 1 < 0)
                                || (context.linesNum + index - 1 >= 0 && index < context.currContent
                                .size())) {
                            if (context.prevContent != null
                                    || context.linesNum + index - 1 != 0) {
                                // 显示页码/时间/百分比信息
                                String info2;
                                // 起始行位于上一章
                                if (index < 0) {
                                    // The counter is taken against the previous chapter. Page =
                                    // (prevSize + index)/rows + 1, and pages after it = (prevSize
                                    // - 1 - (prevSize + index))/rows. Example: 95 lines, index
                                    // -25, 10 rows gives 8 + 2, so "8/10".
                                    if (context.prevContent != null) {
                                        info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                                || (context.app instanceof BookContentLocalApp_UMD)
                                                || context.app.getBookInfos() == null || context.prevContent == null ? null
                                                : cur_dapter
                                                + ((context.prevContent.size() + index)
                                                / context
                                                .getLinesNum() + 1)
                                                + "/"
                                                + ((context.prevContent.size() + index)
                                                / context
                                                .getLinesNum()
                                                + 1 + ((context.prevContent
                                                .size()
                                                - 1 - (index + context.prevContent
                                                .size())) / context
                                                .getLinesNum())));
                                        // Bag apps show no percentage. Otherwise the percentage
                                        // comes from getPrevInfo, and any exception there shows
                                        // "0%".
                                        String sb;
                                        if (context.app instanceof BookContentBagApp) {
                                            sb = "";
                                        } else {
                                            try {
                                                sb = context.app.getPrevInfo(context).getPrecent() + "%";
                                            } catch (Exception e) {
                                                sb = "0%";
                                                e.printStackTrace();
                                            }
                                        }
                                        String str = sb + (info2 == null ? "" : info2);
                                        String bookName;
                                        try {
                                            bookName = new StringBuilder(String.valueOf(context.prevContent.get(1)
                                                    .getContentStr().substring(2)))
                                                    .append(context.prevContent.get(2)
                                                    .getContentStr()).toString();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            bookName = null;
                                        }
                                        drawInfo(prevCanvas, str, bookName, 0);
                                    } else {
                                        info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                                || (context.app instanceof BookContentLocalApp_UMD)
                                                || context.app.getBookInfos() == null || context.currContent == null ? null
                                                : cur_dapter + (0 / context.getLinesNum() + 1) + "/"
                                                + (0 / context.getLinesNum() + 1 + ((context.currContent
                                                .size()
                                                - 1 + 0) / context
                                                .getLinesNum())));
                                        String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                                                : context.app.getBookInfos().getPrecent() + "%";
                                        String str = sb + (info2 == null ? "" : info2);
                                        drawInfo(prevCanvas, str);
                                    }
                                } else {
                                    // Page = index/rows + 1, and pages remaining = (size - 1 -
                                    // index)/rows. Example: index 30, 95 lines, 10 rows gives 4
                                    // and 6, so "4/10". Local TXT and UMD apps get no counter.
                                    info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                            || (context.app instanceof BookContentLocalApp_UMD)
                                            || context.app.getBookInfos() == null || context.currContent == null ? null
                                            : cur_dapter
                                            + (index / context.getLinesNum() + 1)
                                            + "/"
                                            + (index / context.getLinesNum()
                                            + 1 + ((context.currContent
                                            .size()
                                            - 1 - index) / context
                                            .getLinesNum())));
                                    String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                                            : context.app.getBookInfos().getPrecent() + "%";
                                    String str = sb + (info2 == null ? "" : info2);
                                    drawInfo(prevCanvas, str);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        // Any other mode just replays the current default page into the
                        // previous-page slot.
                        final int index = preIndex;
                        Picture prevPicture = mView.getCachePicture1();
                        prevPicture.endRecording();
                        Canvas prevCanvas = prevPicture.beginRecording(w, h);
                        mView.getDefaultPagePicture().draw(prevCanvas);
                        break;
                }
                break;
            case 2:
                switch (mode) {
                    case 3: {
                        // Type 2 mode 3 lays out the page starting at context.index itself, not at
                        // an offset from preIndex as type 1 does.
                        int index = context.index;
                        Picture nextPicture = mView.getCachePicture2();
                        nextPicture.endRecording();
                        Canvas nextCanvas = nextPicture.beginRecording(w, h);
                        // Same row mapping and paint handling as the other page branches.
                        // copyContentList is not touched here.
                        for (int i = 0; i < context.linesNum; i++) {
                            if (i + index >= 0
                                    && i + index < context.currContent.size()) {
                                BookContentLineInfo info2;
                                info2 = context.currContent.get(i + index);
                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());
                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }

                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }
                                nextCanvas.drawPosText(info2.getContentStr(), info2.getXys(), paint);
                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }

                            } else if (i + index < 0
                                    && context.prevContent != null
                                    && context.prevContent.size() + i + index >= 0
                                    && context.prevContent.size() + i + index < context.prevContent
                                    .size()) {
                                BookContentLineInfo info2 = context.prevContent
                                        .get(context.prevContent.size() + i
                                                + index);
                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());
                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }

                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }

                                nextCanvas.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }
                            } else if (i + index >= context.currContent.size()
                                    && context.nextContent != null
                                    && (i + index - context.currContent.size()) >= 0
                                    && (i + index - context.currContent.size()) < context.nextContent
                                    .size()) {
                                BookContentLineInfo info2;
                                info2 = context.nextContent.get(i + index
                                        - context.currContent.size());

                                setAllLineY(
                                        info2.getXys(),
                                        settings.getTopSpace()
                                                + (i + 1)
                                                * (settings.getTextSize())
                                                + i
                                                * settings.getLineSpace());
                                if (info2.getFirstIndex() >= 0
                                        && paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(false);
                                } else if (info2.getFirstIndex() < 0
                                        && !paint.isFakeBoldText()) {
                                    paint.setFakeBoldText(true);
                                }

                                int temp = 0;
                                if (info2.isFoot()) {
                                    temp = paint.getColor();
                                    paint.setColor(gray);
                                }

                                nextCanvas.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                                if (info2.isFoot()) {
                                    paint.setColor(temp);
                                }
                            }
                        }
                        // Unlike type 1, there is no exception here for the first page of a
                        // chapter without a predecessor.
                        if (context.linesNum + index - 1 >= 0
                                && index < context.currContent.size()) {
                            String info2;
                            if (index < 0) {
                                // With no previous chapter, the counter reads page 1 of the
                                // current chapter.
                                if (context.prevContent == null) {
                                    info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                            || (context.app instanceof BookContentLocalApp_UMD)
                                            || context.app.getBookInfos() == null || context.currContent == null ? null
                                            : cur_dapter
                                            + (0 / context.getLinesNum() + 1) + "/"
                                            + (0 / context.getLinesNum() + 1 + ((context.currContent
                                            .size()
                                            - 1 + 0) / context
                                            .getLinesNum())));
                                    String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                                            : context.app.getBookInfos().getPrecent() + "%";
                                    String str = sb
                                            + (info2 == null ? "" : info2);
                                    drawInfo(nextCanvas, str);
                                } else {
                                    // Same previous-chapter counter and getPrevInfo percentage as
                                    // in type 1. The title, though, comes from the current chapter
                                    // through the two-argument drawInfo.
                                    info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                            || (context.app instanceof BookContentLocalApp_UMD)
                                            || context.app.getBookInfos() == null || context.prevContent == null ? null
                                            : cur_dapter
                                            + ((context.prevContent.size() + index)
                                            / context
                                            .getLinesNum() + 1)
                                            + "/"
                                            + ((context.prevContent.size() + index)
                                            / context
                                            .getLinesNum()
                                            + 1 + ((context.prevContent
                                            .size()
                                            - 1 - (index + context.prevContent
                                            .size())) / context
                                            .getLinesNum())));
                                    String sb;
                                    if (context.app instanceof BookContentBagApp) {
                                        sb = "";
                                    } else {
                                        try {
                                            sb = context.app.getPrevInfo(context).getPrecent() + "%";
                                        } catch (Exception e) {
                                            sb = "0%";
                                            e.printStackTrace();
                                        }
                                    }
                                    String str = sb + (info2 == null ? "" : info2);
                                    drawInfo(nextCanvas, str);
                                }
                            } else {
                                // Counter uses floor division from index, as in the other page
                                // branches.
                                info2 = ((context.app instanceof BookContentLocalApp_TXT)
                                        || (context.app instanceof BookContentLocalApp_UMD)
                                        || context.app.getBookInfos() == null || context.currContent == null ? null
                                        : cur_dapter + (index / context.getLinesNum() + 1) + "/"
                                        + (index / context.getLinesNum() + 1 + ((context.currContent
                                        .size()
                                        - 1 - index) / context.getLinesNum())));
                                String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                                        : context.app.getBookInfos().getPrecent() + "%";
                                String str = sb + (info2 == null ? "" : info2);
                                drawInfo(nextCanvas, str);
                            }
                        }
                        break;
                    }
                    default:
                        // Other modes replay the default page into the next-page slot.
                        final int index = preIndex;
                        Picture nextPicture = mView.getCachePicture2();
                        nextPicture.endRecording();
                        Canvas nextCanvas = nextPicture.beginRecording(w, h);

                        mView.getDefaultPagePicture().draw(nextCanvas);
                        break;
                }
                break;
            // Type 4 records a scrolling page into cache picture 1 and rebuilds copyContentList,
            // whose first entry is row -1.
            case 4:
                if (copyContentList == null) {
                    copyContentList = new ArrayList<BookContentLineInfo>();
                } else {
                    copyContentList.clear();
                }

                Picture currPicture1 = mView.getCachePicture1();
                currPicture1.endRecording();
                Canvas currCanvas1 = currPicture1.beginRecording(w, h);
                currCanvas1.save();
                // Text is clipped above the status bar's height so scrolled rows never run into
                // it. The clip is removed before the bar is drawn.
                currCanvas1.clipRect(new Rect(0, 0, mView
                        .getWidth(), mView.getHeight() - settings.getInfoHeight()));
                // Rows -1, linesNum and linesNum + 1 are the partly visible rows entering and
                // leaving the screen while it scrolls.
                for (int i = -1; i < context.linesNum + 2; i++) {
                    if (context.index + i >= 0
                            && context.index + i < context.currContent.size()) {
                        BookContentLineInfo info2;

                        info2 = context.currContent.get(context.index + i);
                        // Baselines get scrollOffset added. Example: topSpace 40, text 30, spacing
                        // 10, offset 12 gives 42 for row -1 and 82 for row 0.
                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace() + scrollOffset);

                        if (info2.getFirstIndex() >= 0
                                && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }

                        currCanvas1.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        copyContentList.add(info2);
                    } else if (context.index + i < 0
                            && context.prevContent != null
                            && context.prevContent.size() + i + context.index >= 0
                            && context.prevContent.size() + i + context.index < context.prevContent
                            .size()) {
                        BookContentLineInfo info2 = context.prevContent.get(context.prevContent
                                .size()
                                + i + context.index);
                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace() + scrollOffset);
                        if (info2.getFirstIndex() >= 0
                                && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }
                        currCanvas1.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        copyContentList.add(info2);
                    } else if (context.index + i >= context.currContent.size()
                            && context.nextContent != null
                            && (context.index + i - context.currContent.size()) >= 0
                            && (context.index + i - context.currContent.size()) < context.nextContent
                            .size()) {
                        BookContentLineInfo info2;
                        info2 = context.nextContent.get(context.index + i
                                - context.currContent.size());
                        setAllLineY(
                                info2.getXys(),
                                settings.getTopSpace() + (i + 1)
                                        * (settings.getTextSize()) + i
                                        * settings.getLineSpace() + scrollOffset);
                        if (info2.getFirstIndex() >= 0
                                && paint.isFakeBoldText()) {
                            paint.setFakeBoldText(false);
                        } else if (info2.getFirstIndex() < 0
                                && !paint.isFakeBoldText()) {
                            paint.setFakeBoldText(true);
                        }

                        int temp = 0;
                        if (info2.isFoot()) {
                            temp = paint.getColor();
                            paint.setColor(gray);
                        }

                        currCanvas1.drawPosText(info2.getContentStr(), info2.getXys(), paint);

                        if (info2.isFoot()) {
                            paint.setColor(temp);
                        }
                        copyContentList.add(info2);
                    } else {
                        copyContentList.add(new BookContentLineInfo(settings.getLeftSpace(),
                                settings.getLeftSpace(),
                                ""));
                    }
                }
                currCanvas1.restore();
                // Counts with ceiling division. Page = ceil((index + 1)/rows) and total =
                // ceil(size/rows). Example: index 25, 95 lines, 10 rows gives (26 + 9)/10 = 3 and
                // (95 + 9)/10 = 10, so "3/10".
                final String chapterInfo = ((context.app instanceof BookContentLocalApp_TXT)
                        || (context.app instanceof BookContentLocalApp_UMD)
                        || context.app.getBookInfos() == null || context.currContent == null ? null
                        : cur_dapter
                        + ((context.index + 1 + (context.getLinesNum() - 1)) / context
                        .getLinesNum())
                        + "/"
                        + ((context.currContent.size() + (context.getLinesNum() - 1)) / context
                        .getLinesNum()));
                String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                        : context.app.getBookInfos().getPrecent() + "%";
                drawInfo(currCanvas1, sb
                        + (chapterInfo == null ? "" : chapterInfo));

                // As in type 0, the overlay is drawn over the text and the copy controller is
                // refreshed.
                if (settings.isCopyMode()) {
                    cachePicture.draw(currCanvas1);
                }
                if (settings.isCopyMode()) {
                    if (context.params != null && "net".equals(context.params.getType())) {
                        mView.showOrUpdateCopyController(startPoint, endPoint, true);
                    } else {
                        mView.showOrUpdateCopyController(startPoint, endPoint, false);
                    }
                    mView.postInvalidate();
                } else {
                    mView.postInvalidate();
                }
                break;
            case 6:
                // Type 6 copies the current default page into cachePicture. This is the picture
                // auto-scroll draws below its divider, and copy mode records over it.
                if (cachePicture == null) {
                    cachePicture = new Picture();
                }
                cachePicture.endRecording();
                Canvas tempCanvas = cachePicture.beginRecording(w, h);
                mView.getDefaultPagePicture().draw(tempCanvas);
                break;
        }
    }

    /**
     * 获取正在复制字符串.
     *
     * @return 正在复制字符串
     */
    public String getCopyContent() {
        // Returns null until a copy-mode pass has run. After that it holds the text of the latest
        // selection.
        return copyContent == null ? null : copyContent.toString();
    }

    /**
     * 获取传入BookContentLineInfo 宽度.
     *
     * @param info BookContentLineInfo
     * @return 宽度
     */
    public float getStringWidth(BookContentLineInfo info) {
        // Passes the xys length, which is twice the character count. That always takes the clamped
        // path below and so returns the full width including the last character. An empty line
        // returns 0.
        return getStringWidth(info, 0, info.getXys().length);
    }

    /**
     * 获取传入BookContentLineInfo 指定位置字符串的宽度.
     *
     * @param info  BookContentLineInfo
     * @param start 开始位置
     * @param end   结束位置
     * @return 字符串宽度
     */
    public float getStringWidth(BookContentLineInfo info, int start, int end) {
        // Widths come from the stored x positions, so justification gaps count. Paint is measured
        // only for the last character, and that uses the paint's current text size.
        float width = 0;
        // end 0 means an empty prefix, width 0.
        if (end != 0) {
            // An end at or past the length is clamped to the last character, and that character's
            // measured width is added. Example: x at 20, 50, 80 with a 30 px last character: end 3
            // gives 30 + 60 = 90, while end 1 gives 50 - 20 = 30.
            if (end >= info.getContentStr().length()) {
                end = info.getContentStr().length() - 1;
                width = paint.measureText(info.getContentStr().substring(
                        info.getContentStr().length() - 1));
            }
            // For end below the length, this is the left edge of character end minus that of
            // start, i.e. the width of characters start..end-1.
            width += (info.getXys()[end * 2] - info.getXys()[start * 2]);
        }
        return width;
    }

    /**
     * 获取View高度.
     *
     * @return 高度
     */
    public int getViewHeight() {
        // The live view size is preferred. A side that is still 0, as before layout, falls back to
        // the display metrics, reduced by the bar height unless full screen.
        int w = mView.getWidth();
        int h = mView.getHeight();
        if (w == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            w = displaymetrics.widthPixels;
            if (!settings.isFullScreen()) {
                w -= mView.getBarHeight();
            }
        }

        if (h == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            h = displaymetrics.heightPixels;
            if (!settings.isFullScreen()) {
                h -= mView.getBarHeight();
            }
        }

        // Screen direction 0 takes the larger side as height, and any other direction the smaller.
        // Example: 1080 by 1920 gives 1920 for direction 0 and 1080 otherwise.
        return settings.getScreenDirection() == 0 ?
                Math.max(w, h) : Math.min(w, h);
    }

    /**
     * 获取View 宽度.
     *
     * @return 宽度
     */
    public int getViewWidth() {
        if (mView.getHeight() == 0) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            int h = displaymetrics.heightPixels;
        }
        // The result depends only on the view's screen fields: the smaller side for direction 0,
        // the larger otherwise, minus sideWidth. Example: 1080 by 1920 with sideWidth 0 gives 1080
        // for direction 0.
        return (settings.getScreenDirection() == 0 ?
                Math.min(
                        mView.screenWidth, mView.screenHeight) : Math.max
                (mView.screenWidth, mView.screenHeight))
                - mView.sideWidth;
    }

    /**
     * 传入原始字符串处理.
     *
     * @param pageList 页面集合
     * @param str      原文
     * @param start    起始位置
     * @param reset    重置
     * @return 分页List
     */
    public List<BookContentLineInfo> resolve(
            List<BookContentLineInfo> pageList, String str, int start,
            boolean reset) {
        // A prevTotal of 0 turns off the forced break, so context.index is not changed.
        return resolve(pageList, str, start, reset, 0);
    }

    /**
     * 传入原始字符串处理.
     *
     * @param pageList  页面集合
     * @param paperStr  原文
     * @param start     起始位置
     * @param reset     重置
     * @param prevTotal 定位位置，非重置时在此处断行并设置当前行索引
     * @return 分页List
     */
    public List<BookContentLineInfo> resolve(
            List<BookContentLineInfo> pageList, String paperStr, int start,
            boolean reset, int prevTotal) {
        // Line width available for text is this value minus both side margins, read once for the
        // whole pass.
        final int _viewWidth = getViewWidth();
        List<BookContentLineInfo> list = new ArrayList<BookContentLineInfo>();
        try {
            // Null text is treated as empty. Nothing is split, and only padding may be added.
            if (paperStr == null) {
                paperStr = "";
            }
            // Every character is measured once with the paint's current size. Line widths below
            // are sums over this array, so the text size must be set before resolving.
            float[] widths = new float[paperStr.length()];
            paint.getTextWidths(paperStr, widths);
            int beginpos = 0;

            // beginpos marks the first character of the pending line. Line indexes are absolute:
            // start plus the position in paperStr.
            for (int i = 0; i < paperStr.length(); i++) {
                // 检测到换行
                if (paperStr.charAt(i) == '\n') {
                    String info = paperStr.substring(beginpos, i);
                    final BookContentLineInfo _info = new BookContentLineInfo(
                            start + beginpos, start + i - 1, info);
                    setXYS(_info, widths, beginpos, false);
                    list.add(_info);//  追加
                    beginpos = i + 1;
                } else {
                    // 到达定位位置时断行
                    if (!reset && prevTotal > 0 && i == prevTotal) {
                        if (beginpos != i) {
                            String info = paperStr.substring(beginpos, i);
                            final BookContentLineInfo _info = new BookContentLineInfo(
                                    start + beginpos, start + i - 1, info);
                            setXYS(_info, widths, beginpos, false);
                            list.add(_info);//  追加
                            beginpos = i;
                        }
                        // Index of the line that begins at prevTotal, counting the lines already
                        // in pageList. Example: 30 earlier lines plus 4 here gives 34, matching
                        // its position after the addAll below.
                        context.index = (pageList == null ? 0 : pageList.size()) + (list.size() - 1 + 1);
                    }
                    // 计算文本宽度
                    float t = 0;
                    // Width of the pending line including character i. Overflow therefore means
                    // character i does not fit.
                    for (int j = beginpos; j <= i; j++) {
                        t += widths[j];
                    }

                    // 宽度达到极限
                    if (t > _viewWidth - settings.getLeftSpace() - settings.getRightSpace()) {
                        BookContentLineInfo info2;
                        // If the overflowing character may not start a line and the one before it
                        // may, the line ends two characters back. The previous character then
                        // moves down together with it. Example: "…xy," where ',' overflows becomes
                        // a line ending in x, and the next line begins "y,".
                        if (errorChar.contains(paperStr.charAt(i)) && i > 0
                                && !errorChar.contains(paperStr.charAt(i - 1))) {
                            String info = paperStr.substring(beginpos, i - 1);
                            info2 = new BookContentLineInfo(start + beginpos, start + i - 2, info);
                            setXYS(info2, widths, beginpos, true);
                            beginpos = i - 1;
                        } else {
                            // Otherwise the line ends just before character i, and i opens the
                            // next line. Wrapped lines are justified to full width.
                            final int spos = start + beginpos, epos = start + i - 1;
                            String info = paperStr.substring(beginpos, i);
                            info2 = new BookContentLineInfo(spos, epos, info);
                            setXYS(info2, widths, beginpos, true);
                            beginpos = i;
                        }
                        list.add(info2);
                        // 已到字符串末尾
                        if (i == paperStr.length() - 1) {
                            final int _spos = start + beginpos, _epos = paperStr.length() + start - 1;
                            String info = paperStr.substring(beginpos);
                            final BookContentLineInfo _info = new BookContentLineInfo(_spos, _epos, info);
                            setXYS(_info, widths, beginpos, false);
                            list.add(_info);//  追加
                        }
                    } else {
                        // The last character fits, so everything from beginpos becomes the final,
                        // unjustified line.
                        if (i == paperStr.length() - 1) {
                            final int sspos = start + beginpos, eepos = paperStr.length() + start - 1;
                            String _info = paperStr.substring(beginpos);
                            final BookContentLineInfo __info = new BookContentLineInfo(sspos, eepos, _info);
                            setXYS(__info, widths, beginpos, false);
                            list.add(__info);//  追加
                        }
                    }
                }
            }

            // 去除末尾空行
            while (list.size() > 0 && list.get(list.size() - 1) != null
                    && (list.get(list.size() - 1).getContentStr().trim().equals("\u3000\u3000")
                    || list.get(list.size() - 1).getContentStr().trim().equals("\n")
                    || list.get(list.size() - 1).getContentStr().trim().equals(""))) {
                list.remove(list.size() - 1);
            }

            // Outside reset, the lines are padded with empty ones placed at the end offset until
            // pageList plus these lines fill a page. Example: 10 rows, 3 earlier lines and 4 new
            // ones adds 3 blanks.
            if (!reset && list.size() < context.linesNum - (pageList == null ? 0 : pageList.size())) {
                while (list.size() < context.linesNum - (pageList == null ? 0 : pageList.size())) {
                    list.add(new BookContentLineInfo(paperStr.length()
                            + start, paperStr.length() + start, ""));
                }
            }
            // New lines are appended in place, so a caller's pageList grows, and that same list is
            // returned.
            if (pageList != null) {
                pageList.addAll(list);
            }
        } catch (Exception e) {
            // After an exception, the lines gathered so far are still returned. They are merged
            // into pageList only if the failure came after the addAll.
            e.printStackTrace();
        }
        if (pageList != null) {
            // For "txt" books, prefix replacement runs over the whole returned list, including
            // lines that were already in pageList.
            if ((context != null && context.params != null) && "txt".equals(context.params.getType())) {
                return repleaceMyStr(pageList);
            } else {
                return pageList;
            }
        } else {
            if ((context != null && context.params != null) && "txt".equals(context.params.getType())) {
                return repleaceMyStr(list);
            } else {
                return list;
            }
        }
    }

    /**
     * 设置所有LineY.
     *
     * @param xys XYS
     * @param y   Y位置
     */
    public void setAllLineY(float[] xys, float y) {
        // Even slots of xys hold x positions from setXYS. Only the odd y slots are overwritten, so
        // one line object can be redrawn at any row.
        if (xys == null || xys.length <= 0) {
            return;
        }
        for (int i = 0; i < xys.length; i++) {
            if (i % 2 == 1) {
                xys[i] = y;
            }
        }
    }

    /**
     * 设置颜色.
     *
     * @param color 颜色
     */
    public void setColor(int color) {
        // The same paint also draws the status bar and the auto-scroll divider, so those follow
        // this color too.
        paint.setColor(color);
    }

    /**
     * 设置结束点.
     *
     * @param x x位置
     * @param y y位置
     */
    public void setEndPoint(float x, float y) {
        // Negative coordinates are ignored and keep the previous point. The PointF is allocated on
        // the first call and updated in place after that.
        if (x < 0 || y < 0) {
            return;
        }
        if (endPoint == null) {
            endPoint = new PointF(x, y);
        } else {
            endPoint.set(x, y);
        }
    }

    /**
     * 设置灰色.
     *
     * @param gray 灰色
     */
    public void setGray(int gray) {
        // Color used for lines flagged isFoot.
        this.gray = gray;
    }

    /**
     * 设置书籍页面大小参数.
     *
     * @param settings BookContentPageSettings
     */
    public void setPageSettings(BookContentPageSettings settings) {
        // Must be set before preparePicture, resolve or the size getters run, since they all read
        // settings without a null check.
        this.settings = settings;
    }

    /**
     * 设置起始点.
     *
     * @param x 开始X
     * @param y 开始Y
     */
    public void setStartPoint(float x, float y) {
        // Same rules as setEndPoint. Both points must exist before a copy-mode draw.
        if (x < 0 || y < 0) {
            return;
        }
        if (startPoint == null) {
            startPoint = new PointF(x, y);
        } else {
            startPoint.set(x, y);
        }
    }

    /**
     * 设置绘制字体大小.
     *
     * @param size 大小
     */
    public void setTextSize(float size) {
        // Affects measurement in resolve and getStringWidth. drawInfo later sets the size back to
        // the settings text size.
        paint.setTextSize(size);
    }

    /**
     * 设置XYS坐标对齐.
     *
     * @param info    BookContentLineInfo
     * @param widths  宽度
     * @param pos     起始位置
     * @param justify 是否两端对齐
     */
    public void setXYS(final BookContentLineInfo info, float[] widths,
                       int pos, boolean justify) {
        // width is the extra gap added after every character. It stays 0 unless the line is
        // justified.
        float width = 0.0f;
        if (info.getContentStr() != null) {
            // Holds two slots per character: x at even indexes, y at odd ones, filled later by
            // setAllLineY.
            info.setXys(new float[info.getContentStr().length() * 2]);
        } else {
            info.setXys(new float[0]);
            return;
        }

        // The space left after the characters' own widths and both margins is split evenly over
        // the gaps. Example: view 1080, margins 40 and 40, 11 characters totalling 980 gives (1080
        // - 980 - 80)/10 = 2 px per gap.
        if (justify && info.getContentStr().length() > 0) {
            float total = 0;
            for (int k = 0; k < info.getContentStr().length(); k++) {
                total += widths[k + pos];
            }

            width = (getViewWidth() - total - settings.getLeftSpace() - settings.getRightSpace())
                    / (info.getContentStr().length() - 1);
        }
        // pos maps the line's characters onto the widths array of the whole text. Each x is the
        // previous x plus the previous character's width plus the gap. Example: margin 40,
        // unjustified, widths 30 gives 40, 70, 100.
        for (int m = 0; m < info.getContentStr().length(); m++) {
            if (m == 0) {
                info.getXys()[m] = settings.getLeftSpace();
            } else {
                info.getXys()[m * 2] = info.getXys()[m * 2 - 2]
                        + widths[m - 1 + pos] + width;
            }
        }
    }

    /**
     * 画当前页信息（百分比和本章页码）.
     *
     * @param canvas 画布
     */
    private void drawInfo(Canvas canvas) {
        // Every drawInfo overload returns early when the bar is hidden.
        if (settings.isHideInfo()) {
            return;
        }
        String chapterInfo = null;
        if (!(context.app instanceof BookContentLocalApp_TXT)
                && !(context.app instanceof BookContentLocalApp_UMD)
                && context.app.getBookInfos() != null && context.currContent != null) {
            // Floor-division counter from context.index. Example: index 20, 95 lines, 10 rows
            // gives 3 and 3 + 74/10 = 10, so "3/10". Local TXT and UMD apps show none.
            chapterInfo = cur_dapter + (context.index / context.getLinesNum() + 1) + "/"
                    + (context.index / context.getLinesNum() + 1
                    + (context.currContent.size() - 1 - context.index) / context.getLinesNum());
        }
        String sb = (context.app instanceof BookContentBagApp || context.app.getBookInfos() == null) ? ""
                : context.app.getBookInfos().getPrecent() + "%";
        drawInfo(canvas, sb + (chapterInfo == null ? "" : chapterInfo));
    }

    /**
     * 画信息.
     *
     * @param canvas 画布
     * @param text   内容
     */
    private void drawInfo(Canvas canvas, String text) {
        if (settings.isHideInfo()) {
            return;
        }
        String bookName = null;
        try {
            bookName = new StringBuilder(String.valueOf(context.currContent
                    .get(1).getContentStr().substring(2)))
                    .append(context.currContent.get(2).getContentStr()).toString();
        } catch (Exception e) {
        }
        drawInfo(canvas, text, bookName, 0);
    }

    /**
     * 画信息.
     *
     * @param canvas     画布
     * @param pageIndex  左侧信息
     * @param bookName   书名
     * @param leftMargin 左边距
     */
    private void drawInfo(Canvas canvas,
                          String pageIndex, String bookName, int leftMargin) {
        if (settings.isHideInfo()) {
            return;
        }
        // 获取View 宽和高
        final int _viewWidth = getViewWidth();
        final int _viewHeight = getViewHeight();

        // 设置字号
        paint.setTextSize(settings.getInfoSize());
        // Local TXT and UMD books replace the left text with a percentage. It is the end index of
        // the last visible line over the book's total, clamped to 0..100 and formatted with at
        // most one decimal. Example: 5120 of 20480 gives "25%". An exception keeps 100, which
        // shows "100%".
        float precent = 100.0f;
        if ((context.app instanceof BookContentLocalApp_TXT
                || context.app instanceof BookContentLocalApp_UMD)
                && context.app.getBookInfos() != null) {
            try {
                int index = context.index + context.linesNum - 1;
                index = index > context.currContent.size() - 1 ? context.currContent.size() - 1
                        : index;
                precent = context.currContent.get(index).getEndIndex() * 100.0f
                        / context.app.getBookInfos().getTotalNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (precent < 0) {
                pageIndex = "0%";
            } else if (precent > 100) {
                pageIndex = "100%";
            } else {
                pageIndex = formater.format(precent) + "%";
            }
        }
        // The last text row may have left fake bold on, and the bar text is always plain.
        if (paint.isFakeBoldText()) {
            paint.setFakeBoldText(false);
        }
        canvas.drawText(pageIndex, leftMargin + 0
                + settings.getInfoLeftSpace(), _viewHeight
                - settings.getInfoSize() / 2, paint);

        // Space for the left text is reserved from a fixed template rather than the real text. The
        // title and clock positions therefore do not move as the numbers change.
        String preInfo;
        // 左侧信息的占位文本
        if (context.app instanceof BookContentLocalApp_TXT
                || context.app instanceof BookContentLocalApp_UMD) {

            preInfo = "00.0%　";
        } else {
            if (context.app instanceof BookContentBagApp) {
                preInfo = "本章:00/00　";
            } else {
                preInfo = "00.0%  本章:00/00　";
            }
        }
        // 获取系统时间
        String dateTime = dateFormat.format(Long.valueOf(System.currentTimeMillis())) + " ";
        // Local books take the title from their book info. Others use the one passed in, and null
        // becomes an empty string.
        if ((context.app instanceof BookContentLocalApp_TXT || context.app instanceof BookContentLocalApp_UMD)
                && context.app.getBookInfos() != null) {
            bookName = context.app.getBookInfos().getBookname();
            bookName = bookName == null ? "" : bookName;
        } else {
            bookName = bookName == null ? "" : bookName;
        }

        // 书名过长时截断
        if (_viewWidth - paint.measureText(preInfo) - paint.measureText(dateTime + "　") - settings.getBatteryHeight() * 2
                - settings.getInfoLeftSpace() - settings.getInfoRightSpace() <= 0) {
            bookName = "";
        } else if (paint.measureText(bookName) > _viewWidth - paint.measureText(preInfo)
                - paint.measureText(dateTime + "　") - settings.getBatteryHeight() * 2
                - settings.getInfoLeftSpace() - settings.getInfoRightSpace()) {
            // A title that is too wide loses characters from the end, with "..." appended, until
            // it fits. If even "..." alone does not fit, the loop ends and the title is left as it
            // was.
            for (int i = bookName.length() - 1; i >= 0; i--) {
                if (paint.measureText(bookName.subSequence(0, i) + "...") <= _viewWidth
                        - paint.measureText(preInfo) - paint.measureText(dateTime + "　")
                        - settings.getBatteryHeight() * 2 - settings.getInfoLeftSpace()
                        - settings.getInfoRightSpace()) {
                    bookName = bookName.subSequence(0, i) + "...";
                    break;
                }
            }
        }

        // 画时间
        canvas.drawText(dateTime, leftMargin + _viewWidth - paint.measureText(dateTime)
                - settings.getInfoRightSpace()
                - settings.getBatteryHeight() * 2, _viewHeight - settings
                .getInfoSize() / 2, paint);
        // Battery rectangles are drawn without anti-aliasing and with no shadow. Anti-aliasing is
        // turned back on before the title, while the style is left as FILL.
        paint.setAntiAlias(false);
        // 画电池边框
        paint.setStyle(Paint.Style.STROKE);
        paint.setShadowLayer(0, 0, 0, 0);
        // Outline: from 2 battery heights left of the right margin to a quarter height short of
        // it, centred on viewHeight - infoSize + infoSize/6. It grows one pixel taller when
        // density is below 1.
        canvas.drawRect(new Rect(leftMargin + _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() * 2 + 1,
                _viewHeight - settings.getInfoSize() - settings.getBatteryHeight()
                        / 2
                        + settings.getInfoSize() / 6,
                leftMargin + _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() / 4,
                _viewHeight - settings.getInfoSize() + settings.getBatteryHeight()
                        / 2
                        + settings.getInfoSize() / 6
                        - 1
                        + ((BookContentPageSettings.density < 1)
                        ? 1 : 0)), paint);
        // 画电量
        paint.setStyle(Paint.Style.FILL);
        // The fill sits 2 px inside the outline, and its width is battery percent of (2*bh - bh/4
        // - 4). Example: bh 20 and battery 50 gives 31*50/100 = 15 px after integer division.
        canvas.drawRect(new Rect(leftMargin + _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() * 2 + 3,
                _viewHeight - settings.getInfoSize() - settings.getBatteryHeight()
                        / 2
                        + settings.getInfoSize() / 6 + 2,
                _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() * 2
                        + 3
                        + leftMargin
                        + (settings.getBatteryHeight() * 2
                        - settings.getBatteryHeight() / 4 - 4)
                        * battery / 100, _viewHeight - settings.getInfoSize() +
                settings.getBatteryHeight() / 2
                        + settings.getInfoSize() / 6 - 2
                        + ((BookContentPageSettings.density < 1)
                        ? 1 : 0)), paint);
        // 画电池头部
        canvas.drawRect(new Rect(leftMargin + _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() / 4,
                _viewHeight - settings.getInfoSize() - settings.getBatteryHeight()
                        / 4
                        + settings.getInfoSize() / 6,
                leftMargin + _viewWidth - settings.getInfoRightSpace()
                        - settings.getBatteryHeight() / 4
                        + (BookContentPageSettings.density < 1 ? 2 : 3),
                _viewHeight - settings.getInfoSize()
                        + settings.getBatteryHeight()
                        / 4
                        + settings.getInfoSize() / 6
                        + ((BookContentPageSettings.density < 1)
                        ? 1 : 0)), paint);
        paint.setAntiAlias(true);
        // 画书名
        canvas.drawText(
                bookName,
                (_viewWidth - paint.measureText(preInfo)
                        - paint.measureText(dateTime + "　") - settings.getBatteryHeight() * 2
                        - settings.getInfoLeftSpace() - settings.getInfoRightSpace())
                        / 2 + paint.measureText(preInfo)
                        + settings.getInfoLeftSpace() - paint.measureText(bookName)
                        / 2 + leftMargin, _viewHeight - settings.getInfoSize() / 2f, paint);
        // Restores the body text size from settings, not the size the paint held before the call.
        paint.setTextSize(settings.getTextSize());
    }

    /**
     * 初始化不能出现在行首的字符.
     */
    private void initErrorChar() {
        // 初始化错误字符
        errorChar.add(',');
        // A character in this set that would start a wrapped line is kept with the character
        // before it, as resolve shows.
        errorChar.add('.');
        errorChar.add('!');
        errorChar.add('?');
        errorChar.add(':');
        errorChar.add(')');

        errorChar.add('，');
        errorChar.add('。');
        errorChar.add('、');
        errorChar.add('！');
        errorChar.add('？');
        errorChar.add('：');
        errorChar.add('》');
        errorChar.add('”');
        errorChar.add('~');
        errorChar.add('>');
    }

    /**
     * 错误字符列表.
     */
    private static Set<Character> errorChar = new HashSet<Character>();

    /**
     * 将行首的“数字|”前缀替换为空格.
     *
     * @param list 分页List
     * @return 记录集合
     */
    private List<BookContentLineInfo> repleaceMyStr(List<BookContentLineInfo> list) {
        // Logs on every call, including calls with an empty list.
        Log4an.e("yhw.BCmodel", "repleace 132|章节名 -->    章节名");

        if (list == null || list.size() == 0) {
            return list;
        }
        try {
            //匹配   00000|
            Pattern pattern = Pattern.compile("^\\s*[0-9]+\\|");
            // One buffer is reused for every line and emptied at the end of each iteration.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < list.size(); i++) {

                // Null or empty lines are skipped and left unchanged.
                if (list.get(i) == null || TextUtils.isEmpty(list.get(i).getContentStr())) {
                    continue;
                } else {
                    sb.append(list.get(i).getContentStr());
                    if (pattern.matcher(list.get(i).getContentStr()).find()) {
                        // The first '|' in the line is the one the pattern matched. Every
                        // character up to and including it becomes a space, so the line keeps its
                        // length and its xys slots still line up. Example: "  12|Name" becomes
                        // five spaces followed by "Name".
                        int isIdx = sb.indexOf("|");
                        for (int idx = 0; idx <= isIdx; idx++) {

                            sb.replace(idx, idx + 1, " ");
                        }
                    }

                    if (sb.length() > 0) {
                        list.get(i).setContentStr(sb.toString());
                    }

                    sb.delete(0, sb.length());
                }
            }
        } catch (Exception e) {
            // On an exception, the lines processed so far keep their changes and the list is still
            // returned.
            e.printStackTrace();
        }

        return list;
    }


}
