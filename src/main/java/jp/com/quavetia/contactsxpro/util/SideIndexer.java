/*
 * Draws and drives a touch-operated section index over a ListView, made of a vertical strip of
 * main sections, a wider sub strip listing the characters of the chosen kana row, and an optional
 * second strip listing the second characters of sort keys. onPositionChanged lays out the main
 * strip. onDraw paints every strip and records per-section baselines that the sub and second
 * strips align to on later frames. onTouchEvent uses onDown, onMove and onUp as hit tests for the
 * main, sub and second strips, then scrolls the list through the SectionPositionIndexer adapter.
 * Selection indexes, strip bounds and the second-index cache are shared between drawing and touch
 * handling, so hit tests use the bounds computed by the most recent draw, while a Handler steps a
 * fade value by re-posting itself every 10 ms.
 */
package jp.com.quavetia.contactsxpro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.com.quavetia.contactsxpro.OrganiListFragment;
import jp.com.quavetia.contactsxpro.OrganiMemberListFragment;
import jp.com.quavetia.contactsxpro.AppConstants;
import jp.com.quavetia.contactsxpro.ContactUpdateHelper;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.SectionPositionIndexer;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.ContactEntry;

/**
 * Uses the enabled and locked fields inherited from GestureHandler; all layout values are view
 * pixels derived from the display density.
 */
public final class SideIndexer extends GestureHandler {
    /**
     * Size last passed to onPositionChanged; the large overlay boxes are centred in it.
     * indexBounds stays null until onPositionChanged runs, which makes onDraw and onDown do
     * nothing. subBounds is rebuilt by drawSubIndex and nulled when a touch lands outside every
     * strip, which disables onMove.
     */
    private int viewWidth, viewHeight;
    private RectF indexBounds, subBounds;

    // 調整対象外の変数
    // 以下アニメーションの変数
    // 1:フェードイン 2:動いていない 3:フェードアウト
    int animState = 0;
    /**
     * Index into sections under the finger, or -1 when none; dismiss sets it to -1, and so does
     * dragging in the sub strip.
     */
    private int selectedIndex = -1;
    /**
     * progress is the fade value stepped by handler; itemHeight, rowHeight, sectionTop,
     * sectionBottom and textOffset are layout values written while drawing and read by later draws
     * and hit tests.
     */
    float progress, itemHeight, rowHeight, sectionTop, sectionBottom,
            textOffset;

    ListView listView = null;
    private SectionPositionIndexer indexAdapter = null;
    private String[] sections = null;
    /**
     * Index into subSections under the finger, or -1; it is cleared whenever the main selection
     * changes or the finger enters the second strip.
     */
    private int subIndex = -1;
    private String[] subSections = null;
    /**
     * ARGB colour for every strip background and overlay, each drawn at alpha 150.
     */
    int themeColor = 0;
    /**
     * Row spacing of the second strip; it keeps its last value when drawSecondIndex finds neither
     * a main nor a sub selection.
     */
    float subRowHeight = 0;

    /**
     * Second strip rectangle, rebuilt by each drawSecondIndex and null when its map is empty,
     * which makes onUp report no hit; secondTop is its first baseline and secondBottom its lower
     * edge.
     */
    RectF secondBounds = null;
    float secondTop = 0;
    float secondBottom = 0;
    /**
     * Maps a second character to the first adapter list position that carries it, in first-seen
     * order; buildSecondIndex fills it in place, so it must be non-null before that call.
     */
    private LinkedHashMap<String, Integer> secondIndexMap = null;
    /**
     * Entry index within the second map under the finger, or -1.
     */
    private int secondSelected = -1;
    /**
     * Strip text size in scaled pixels, taken from the indexFontsize preference.
     */
    private int fontSize = 0;
    private String lastSectionKey = null;

    /**
     * Gates drawing of the sub and second strips; it turns false after a touch outside all strips
     * and true again on the next touch that hits one.
     */
    private boolean subIndexVisible = true;

    private float density, scaledDensity;
    // インデクサの幅
    private float indexerWidth;

    // パディング
    private float padding;

    // 小さいパディング
    private float smallPadding;

    // セクションの左座標
    private float[] sectionOffsets = null;

    // 最後のポジション
    private int lastPosition = 0;

    // インデックスの位置を左か右か
    private String indexerPosition = null;

    // インデックス非表示用フラグ
    private boolean hideMembers = false;

    // アダプタ
    private Adapter adapter = null;

    // 現在のラベル
    private String currentLabel = null;

    /** マップのキャッシュ **/
    private Map<String, LinkedHashMap<String, Integer>> mapCache = null;

    /** サブインデックス数 **/
    private int subIndexCount = 12;
    /**
     * kanaSubIndexCount caps the second strip when the label starts with a kana character and
     * subIndexCount caps it otherwise; the same cap is the sample size passed to sampleMap.
     */
    private int kanaSubIndexCount = 26;

    /**
     * Receiver of touch lock changes; while it is null, setTouchActive changes nothing.
     */
    private GestureHandler.StateListener callback;

    /** セカンドインデックスを表示するかどうか **/
    private boolean showSecondIndex = false;

    /**
     * Reads all appearance settings once, so preference changes take effect only in a new
     * instance; sections come from whatever adapter the list holds at this point, through
     * setAdapter.
     */
    public SideIndexer(Context context, ListView list) {
        // density converts dp to pixels for widths and paddings, and scaledDensity converts sp for
        // text, so text sizes follow the user's font scale.
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        this.listView = list;
        setAdapter(this.listView.getAdapter());

        // 設定を取得
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // インデクサ非表示設定を取得
        this.hideMembers = pref.getBoolean("indexMemberHideFlag", false);

        // テーマカラーを取得
        String colorPref = pref.getString("theme_color", "0");
        // theme_color "0" and "1" select fixed colour resources; any other value uses the colour
        // stored under key_test_color1, which defaults to an opaque grey.
        if ("0".equals(colorPref)) {
            this.themeColor = ContextCompat.getColor(context, R.color.blue2);
        } else if ("1".equals(colorPref)) {
            this.themeColor = ContextCompat.getColor(context, R.color.pink);
        } else {
            this.themeColor = pref.getInt("key_test_color1",
                    0xFF989B9E);
        }

        // インデクサの幅を取得する
        this.fontSize = pref.getInt("indexFontsize", 14);
        String indexerSize = pref.getString("indexerSize", "1");

        // indexerSize "0", "1" and "2" give 20, 30 and 40 dp; at density 2.0 the default "1" gives
        // a 60 px strip. Any other value leaves indexerWidth at 0.
        if ("0".equals(indexerSize)) {
            this.indexerWidth = density * 20;
        } else if ("1".equals(indexerSize)) {
            this.indexerWidth = density * 30;
        } else if ("2".equals(indexerSize)) {
            this.indexerWidth = density * 40;
        }

        // padding insets the main strip from the view edges and is also the top and bottom margin
        // inside each strip that the Y-to-index methods leave out.
        this.padding = density * 10;
        this.smallPadding = density * 5;

        // "1" places the strips along the left edge; any other value places them along the right
        // edge.
        this.indexerPosition = pref.getString("indexerPosition", "0");

        this.showSecondIndex = pref.getBoolean("dispSecondIndex",
                false);

    }

    /**
     * Each tick steps the fade. State 1 raises progress and state 3 lowers it, and both invalidate
     * the list and re-post message 0 for 10 ms later. States 0 and 2 end the loop by not
     * re-posting. The no-argument Handler binds to the Looper of the thread that constructs this
     * object.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (animState) {
                case 0:
                    // 非表示です
                    break;
                case 1:
                    // アルファ値を上げる
                    progress += (1.0f - progress) * 0.2;
                    // Each tick closes 20% of the remaining gap (0 → 0.2 → 0.36 → 0.488) and snaps
                    // to 1 once past 0.9; re-posting goes on for as long as the state stays 1.
                    if (progress > .9) {
                        progress = 1.0f;
                    }

                    listView.invalidate();
                    // Removing any pending message 0 before sending keeps at most one tick queued.
                    handler.removeMessages(0);
                    handler.sendEmptyMessageAtTime(0,
                            SystemClock.uptimeMillis() + 10);
                    break;
                case 2:
                    // 何もしない
                    break;
                case 3:
                    // アルファ値を下げる
                    progress -= progress * 0.2;

                    // Each tick loses 20% of the current value (1 → 0.8 → 0.64) and snaps to 0
                    // below 0.1.
                    if (progress < .1) {
                        progress = 0.0f;
                    }

                    listView.invalidate();
                    handler.removeMessages(0);
                    handler.sendEmptyMessageAtTime(0,
                            SystemClock.uptimeMillis() + 10);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDraw(Canvas c) {
        // indexBounds exists only after onPositionChanged, so nothing is drawn before the first
        // layout.
        if (indexBounds == null) {
            // 何もしない
            return;
        }
        // インデクサの背景
        Paint backPaint = new Paint();
        backPaint.setColor(this.themeColor);
        backPaint.setAlpha(150);
        backPaint.setAntiAlias(true);
        c.drawRoundRect(indexBounds, density * 5, density * 5, backPaint);

        // With no sections, as when the adapter is none of the three known types, only the empty
        // background is drawn.
        if (sections != null && sections.length > 0) {
            // 選択されていれば大きな文字で
            if (selectedIndex >= 0 && this.subIndex < 0) {
                // 背景
                Paint overlayPaint = new Paint();
                // The big letter shows only for a main selection with no sub selection; when a sub
                // character is picked, drawSubIndex draws its own overlay in the same place
                // instead.
                overlayPaint.setColor(this.themeColor);
                overlayPaint.setAlpha(150);
                overlayPaint.setAntiAlias(true);
                overlayPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                // 文字
                Paint overlayText = new Paint();
                overlayText.setColor(Color.WHITE);
                overlayText.setAntiAlias(true);
                // 80pxだが、スケールに合わせて変動させよう
                float srcTextSize = 80f;
                overlayText.setTextSize(srcTextSize * scaledDensity);

                // 大きな文字の幅を取得
                float overlayTextWidth = overlayText.measureText(sections[selectedIndex]);

                // r is the glyph height plus smallPadding on each side. The box is an r by r
                // square centred in the view, and the text is centred in it with its baseline at
                // top + smallPadding - ascent.
                float r = overlayText.descent() - overlayText.ascent() + this.smallPadding * 2;
                RectF oval = new RectF((this.viewWidth - r) / 2, (this.viewHeight - r) / 2,
                        (this.viewWidth - r) / 2 + r, (this.viewHeight - r) / 2 + r);

                c.drawRoundRect(oval, density * 5, density * 5, overlayPaint);

                // 大きい文字を描画
                c.drawText(sections[selectedIndex], oval.left + (r - overlayTextWidth) / 2 - 1,
                        oval.top + this.smallPadding - overlayText.ascent() + 1, overlayText);
            }

            // The sub strip is drawn for a valid kana row index and also when selectedIndex is -1;
            // in that case drawSubIndex keeps the previous row and layout, so the strip stays in
            // place while the finger is in it.
            if (selectedIndex < AppConstants.kanaRows.length && subIndexVisible) {
                // 選択されていればサブインデクサに表示する
                drawSubIndex(c, selectedIndex);
            }

            // currentLabel is refreshed here only from a main selection. During a sub selection
            // drawSubIndex has already set it to the sub character, so the second strip follows
            // whichever was picked last.
            if (showSecondIndex && selectedIndex < AppConstants.kanaRows.length
                    && subIndexVisible) {
                if (0 <= selectedIndex) {
                    currentLabel = sections[selectedIndex];
                }
                drawSecondIndex(c);
            }

            // 各セクション
            Paint indexPaint = new Paint();
            indexPaint.setColor(Color.WHITE);
            indexPaint.setAntiAlias(true);
            indexPaint.setTextSize(fontSize * scaledDensity);

            // 一段の高さ
            this.itemHeight = (this.indexBounds.height() - this.padding * 2) / sections.length;
            // 文字縦方向センタリング
            this.textOffset = (this.itemHeight - (indexPaint.descent() - indexPaint.ascent())) / 2;

            // Each baseline is stored in sectionOffsets, which drawSubIndex and drawSecondIndex
            // use to start their strips level with a main letter; setAdapter sizes that array to
            // sections.length.
            for (int i = 0; i < sections.length; i++) {
                // 中心位置X
                float textOffset = (indexerWidth - indexPaint.measureText(sections[i])) / 2;

                // Yは各セクション文字中央から文字高さの半分を引いて文字位置調整
                float tmpY = this.indexBounds.top + this.padding + this.itemHeight * i
                        + this.textOffset - indexPaint.ascent();

                // セクションの位置を保存しておく
                sectionOffsets[i] = tmpY;
                c.drawText(sections[i], indexBounds.left + textOffset, tmpY, indexPaint);
            }

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Hit tests run in the order main strip, sub strip, second strip, so wherever strips
        // overlap the main strip wins.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // Lifting the finger ends the gesture through dismiss.
                this.dismiss();
                break;
            case MotionEvent.ACTION_DOWN:
                // A touch in any strip starts a gesture: enabled is set so that later ACTION_MOVE
                // events are handled, and the event is consumed.
                if (onDown(event.getX(), event.getY()) || onMove(event.getX(), event.getY())
                        || onUp(event.getX(), event.getY())) {
                    subIndexVisible = true;

                    enabled = true;
                    // 座標をセクションへ変換
                    if (onDown(event.getX(), event.getY())) {
                        int newSelected = getSectionAt(event.getY());
                        // Moving to a different main section drops the sub selection, so its
                        // overlay and label do not linger.
                        if (selectedIndex != -1 && (selectedIndex != newSelected)) {
                            subIndex = -1;
                        }
                        selectedIndex = newSelected;
                        // A result of -1 leaves the list alone, and -99 re-selects the last
                        // position reached from the main strip; any other value is scrolled to and
                        // remembered.
                        int position = indexAdapter.getPositionForSection(selectedIndex);
                        if (position != -1) {
                            if (-99 == position) {
                                position = lastPosition;
                                listView.setSelection(lastPosition);
                            } else {
                                lastPosition = position;
                                listView.setSelection(position);
                            }
                        }
                    } else if (onMove(event.getX(), event.getY())) {
                        subIndexVisible = true;

                        int newSelected = getSubSectionAt(event.getY());
                        subIndex = newSelected;

                        // sectionToPosition maps the sub index to a list position; -1 clears
                        // currentLabel and requests a redraw.
                        int position = indexAdapter.sectionToPosition(subIndex);
                        if (position != -1) {
                            listView.setSelection(position);
                        } else {
                            currentLabel = null;
                            listView.invalidate();
                        }

                    } else if (onUp(event.getX(), event.getY())) {
                        int newSelected = getSecondSectionAt(event.getY());
                        this.secondSelected = newSelected;
                        // positionToSection turns the second strip's entry index into a list
                        // position; -1 leaves the list where it is.
                        int position = indexAdapter.positionToSection(newSelected);
                        if (position != -1) {
                            listView.setSelection(position);
                        }
                    }
                    setTouchActive(true);
                    return true;
                } else {
                    // インデクサ関係ないところをタッチした
                    subIndexVisible = false;
                    // A touch outside every strip hides the sub and second strips and nulls their
                    // bounds, so onMove and onUp report no hit until drawing rebuilds them; the
                    // event is not consumed.
                    subBounds = null;
                    secondBounds = null;
                    setTouchActive(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are handled only after a down inside a strip. While enabled, every move is
                // consumed, even one outside the strips, and such a move leaves the selections
                // unchanged.
                if (enabled) {
                    if (onDown(event.getX(), event.getY()) || onMove(event.getX(), event.getY())
                            || onUp(event.getX(), event.getY())) {

                        if (onDown(event.getX(), event.getY())) {
                            int newSelected = getSectionAt(event.getY());
                            if (selectedIndex != -1 && (selectedIndex != newSelected)) {
                                subIndex = -1;
                            }
                            selectedIndex = newSelected;
                            int position = indexAdapter.getPositionForSection(selectedIndex);
                            if (position != -1) {
                                if (-99 == position) {
                                    position = lastPosition;
                                    listView.setSelection(lastPosition);
                                } else {
                                    lastPosition = position;
                                    listView.setSelection(position);
                                }
                            }
                        } else if (onMove(event.getX(), event.getY())) {
                            // In the sub strip selectedIndex is reset to -1, so the main overlay
                            // hides and drawSubIndex keeps the current row; secondSelected is
                            // cleared too. Unlike ACTION_DOWN, setSelection is called here even
                            // when the position is -1.
                            int newSelected = getSubSectionAt(event.getY());
                            subIndex = newSelected;
                            secondSelected = -1;
                            int position = indexAdapter.sectionToPosition(subIndex);

                            listView.setSelection(position);
                            selectedIndex = -1;

                            // selectedを持っているのに、領域外の場合は文字列をnullにしたい
                            if (position == -1) {
                                currentLabel = null;
                                listView.invalidate();
                            }

                        } else if (onUp(event.getX(), event.getY())) {
                            // Entering the second strip clears the sub selection, so only the
                            // two-character overlay is shown.
                            subIndex = -1;

                            int newSelected = getSecondSectionAt(event.getY());

                            this.secondSelected = newSelected;
                            int position = indexAdapter.positionToSection(secondSelected);
                            if (position != -1) {
                                listView.setSelection(position);
                            }
                        }
                        setTouchActive(true);
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Acts only during an active gesture: it clears all three selections and releases the lock.
     * The sub and second strips stay visible and touchable afterwards unless indexMemberHideFlag
     * is set, in which case their bounds are dropped too.
     */
    @Override
    public void dismiss() {
        // インデックスを非表示にする
        if (enabled) {
            enabled = false;
            selectedIndex = -1;
            this.subIndex = -1;
            this.secondSelected = -1;
            setTouchActive(false);
            if (this.hideMembers) {
                subIndexVisible = false;
                subBounds = null;
                secondBounds = null;
                setTouchActive(false);
            }
        }
    }

    @Override
    public void setListener(final GestureHandler.StateListener callback) {
        this.callback = callback;
    }

    /**
     * Lays out the main strip as a full-height column inset by padding on every side; with width
     * 1080, padding 20 and a 60 px strip on the right, it spans x 1000 to 1060.
     */
    @Override
    public void onPositionChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;

        if ("1".equals(indexerPosition)) {

            // インデックスを左へ
            indexBounds = new RectF(padding, padding, padding + indexerWidth, height - padding);

        } else {
            // width base
            indexBounds = new RectF(width - padding - indexerWidth, padding, width - padding,
                    height - padding);

        }
    }

    /**
     * 指定したYの位置からセクションインデックスを返す
     */
    private int getSectionAt(float y) {
        // 範囲外の領域は両端にして扱う
        if (sections == null || sections.length == 0) {
            // With no sections 0 is returned, and the caller still passes it to
            // getPositionForSection. Touches above the inner area map to 0 and touches below it to
            // the last index, so dragging past either end keeps the end section.
            return 0;
        } else if (y < this.indexBounds.top + this.padding) {
            return 0;
        } else if (y >= this.indexBounds.top + this.indexBounds.height() - this.padding) {
            return sections.length - 1;
        }

        // 表示しているboundsを除いた領域の一要素あたりの高さを計算して、
        // 引数yからセクション位置を求める
        float oneHeight = (this.indexBounds.height() - this.padding * 2) / sections.length;

        // Example: strip top 20, padding 20 and 12 sections over 560 px give rows of 46.7 px; y =
        // 140 gives offsetY 100 and index 2.
        float offsetY = y - indexBounds.top - this.padding;
        return (int) (offsetY / oneHeight);
    }

    /**
     * 指定したYの位置からサブセクションインデックスを返す
     */
    private int getSubSectionAt(float y) {
        // Same mapping as getSectionAt, applied over subBounds; subBounds is non-null here because
        // the caller reaches this only after onMove has confirmed a hit.
        if (subSections == null || subSections.length == 0) {
            return 0;
        } else if (y < this.subBounds.top + this.padding) {
            return 0;
        } else if (y >= this.subBounds.top + this.subBounds.height() - this.padding) {
            return subSections.length - 1;
        }

        // 表示しているboundsを除いた領域の一要素あたりの高さを計算して、
        // 引数yからセクション位置を求める
        float oneHeight = (this.subBounds.height() - this.padding * 2) / subSections.length;

        // Example: 7 sub characters over a 280 px inner height give 40 px rows; offsetY 95 gives
        // index 2.
        float offsetY = y - subBounds.top - this.padding;
        return (int) (offsetY / oneHeight);
    }

    /**
     * 指定したYの位置からセカンドセクションインデックスを返す
     */
    private int getSecondSectionAt(float y) {
        // Clamps like getSectionAt, except that the bottom clamp returns -1 for an empty map.
        if (this.secondIndexMap == null) {
            return 0;
        } else if (y < this.secondBounds.top + this.padding) {
            return 0;
        } else if (y >= secondBounds.top + this.secondBounds.height() - this.padding) {
            if (this.secondIndexMap != null && this.secondIndexMap.size() > 0) {
                return this.secondIndexMap.size() - 1;
            } else {
                return -1;
            }
        }
        // デフォルトのセカンドインデックスマップ
        int defaultSecondIndexMapSize = this.subIndexCount;
        // The map is non-null on this path, so its size replaces the subIndexCount fallback. That
        // size equals the number of drawn entries, because drawSecondIndex caches no map larger
        // than its cap.
        if (this.secondIndexMap != null) {
            defaultSecondIndexMapSize = this.secondIndexMap.size();
        }

        // 表示しているboundsを除いた領域の一要素あたりの高さを計算して、
        // 引数yからセクション位置を求める
        float oneHeight = (this.secondBounds.height() - this.padding * 2)
                / defaultSecondIndexMapSize;

        float offsetY = y - secondBounds.top - this.padding;
        return (int) (offsetY / oneHeight);
    }

    /**
     * サブインデクスを描画
     * 
     * @param canvas
     * @param position
     */
    private void drawSubIndex(Canvas canvas, int position) {
        // 文字
        Paint backPaint = new Paint();
        backPaint.setColor(Color.WHITE);
        backPaint.setAntiAlias(true);
        backPaint.setTextSize(fontSize * scaledDensity);

        // A main selection picks the kana row whose characters become subSections, and the row
        // string is also handed to whichever of the three adapter types is attached. With position
        // -1 the previous row and layout are reused.
        if (position >= 0) {

            // サブインデックスをセット
            subSections = splitCharacters(AppConstants.kanaRows[position]);

            // アダプタのサブインデックスへ値をセット
            ListAdapter nowAdapter = listView.getAdapter();
            if (nowAdapter instanceof ContactUpdateHelper.KanaData) {
                ((ContactUpdateHelper.KanaData) nowAdapter).currentLetter = AppConstants.kanaRows[position];
            } else if (nowAdapter instanceof OrganiListFragment.ContactAdapter) {
                ((OrganiListFragment.ContactAdapter) nowAdapter).indexerLetters = AppConstants.kanaRows[position];

            } else if (nowAdapter instanceof OrganiMemberListFragment.ContactAdapter) {
                ((OrganiMemberListFragment.ContactAdapter) nowAdapter).subSections = AppConstants.kanaRows[position];

            }

            // 一番下か
            if (AppConstants.kanaRows.length - 1 == position) {
                // The last kana row spreads its characters over the whole strip height, starting
                // one row below the top, instead of starting level with a main letter. Example: a
                // 600 px strip with 20 px padding and 26 characters gives rows of about 22.3 px.
                this.rowHeight = (this.indexBounds.height() - this.padding) / subSections.length;
                this.sectionTop = this.indexBounds.top + this.rowHeight;
                this.sectionBottom = this.indexBounds.height() + padding;

            } else {
                // Other rows reuse the main row height and start at the selected letter's
                // baseline; sectionBottom = top - padding + rowHeight × count, for example 200 -
                // 20 + 46.7 × 5 ≈ 413.
                this.rowHeight = this.itemHeight;
                this.sectionTop = this.sectionOffsets[position];
                this.sectionBottom = this.sectionTop - this.padding + this.rowHeight
                        * subSections.length;

            }
        }

        // Drawing the large sub overlay also sets currentLabel, which drawSecondIndex then builds
        // its map from.
        if (subIndex >= 0) {
            // 選択されたサブインデックス位置
            Paint overlayPaint = new Paint();
            overlayPaint.setColor(this.themeColor);
            overlayPaint.setAlpha(150);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            // 文字
            Paint overlayText = new Paint();
            overlayText.setColor(Color.WHITE);
            overlayText.setAntiAlias(true);
            float srcTextSize = 80f;
            overlayText.setTextSize(srcTextSize * scaledDensity);

            // 大きな文字の幅を取得
            if (subSections != null && subSections.length > subIndex && subIndex >= 0) {
                float overlayTextWidth = overlayText.measureText(subSections[subIndex]);

                // 丸い四角を表示したい
                float r = overlayText.descent() - overlayText.ascent() + this.smallPadding * 2;
                RectF oval = new RectF((this.viewWidth - r) / 2, (this.viewHeight - r) / 2,
                        (this.viewWidth - r) / 2 + r, (this.viewHeight - r) / 2 + r);
                canvas.drawRoundRect(oval, density * 5, density * 5, overlayPaint);

                // 大きい文字を描画
                canvas.drawText(subSections[subIndex], oval.left + (r - overlayTextWidth) / 2 - 1,
                        oval.top + this.smallPadding - overlayText.ascent() + 1, overlayText);

                currentLabel = subSections[subIndex];
            }
        }

        // サブインデックス
        if (subSections != null) {
            // インデクサの背景

            if ("1".equals(this.indexerPosition)) {
                // The sub strip is three indexer widths wide and overlaps the main strip by one
                // width. It runs from one row above the first baseline down to sectionBottom and
                // is redrawn on every call once subSections exists.
                this.subBounds = new RectF(this.padding, sectionTop - rowHeight, this.padding
                        + indexerWidth + indexerWidth + indexerWidth, sectionBottom);
            } else {
                this.subBounds = new RectF((viewWidth - this.padding) - indexerWidth - indexerWidth
                        - indexerWidth,
                        sectionTop - rowHeight, viewWidth - this.padding, sectionBottom);
            }
            Paint subBackPaint = new Paint();
            subBackPaint.setColor(this.themeColor);
            subBackPaint.setAlpha(150);
            subBackPaint.setAntiAlias(true);
            canvas.drawRoundRect(subBounds, density * 5, density * 5, subBackPaint);

        }

        if (subSections != null && subBounds != null) {
            // フリガナ
            for (int i = 0; i < subSections.length; i++) {
                if ("1".equals(this.indexerPosition)) {
                    // Left base
                    float kanaTextWidth = backPaint.measureText(subSections[i]);
                    // Letters are centred in the two widths outside the main strip: a 180 px
                    // strip, a 60 px indexer width and a 20 px glyph give an offset of (180 - 60 -
                    // 20) / 2 = 50, measured from the right edge in left mode and from the left
                    // edge otherwise. Baselines step by rowHeight from sectionTop.
                    float textOffset = (this.subBounds.width() - this.indexerWidth - kanaTextWidth) / 2;

                    canvas.drawText(subSections[i], this.subBounds.right - textOffset - kanaTextWidth,
                            this.sectionTop + this.rowHeight * i, backPaint);
                } else {
                    // 中心位置X
                    float textOffset = (this.subBounds.width() - this.indexerWidth - backPaint
                            .measureText(subSections[i]))
                            / 2;

                    // Yは左側でのセンタリングは不要
                    canvas.drawText(subSections[i], this.subBounds.left + textOffset, this.sectionTop
                            + this.rowHeight * i, backPaint);
                }
            }
        }
    }

    /**
     * 指定されたStringの一文字づつ取り出して配列ににセット
     */
    private static String[] splitCharacters(String string) {
        // Splits per UTF-16 char, so a character outside the Basic Multilingual Plane becomes two
        // entries; an empty string gives an empty array.
        String[] array = new String[string.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = String.valueOf(string.charAt(i));
        }
        return array;
    }

    private void setTouchActive(boolean active) {
        // タッチ時のロック状態を通知
        if (callback != null) {
            // The inherited locked flag and the listener are updated only when a listener is set.
            locked = active;
            callback.onStateChanged(active);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // indexAdapter is taken only from a SectionPositionIndexer. Each of the three known
        // adapter types first has the fixed section string written into it, and then sections is
        // read back from indexAdapter. Such an adapter must therefore implement
        // SectionPositionIndexer and return a String[] from getSections. sectionOffsets is resized
        // to match, since onDraw writes one baseline per section. Other adapters leave sections
        // and adapter unchanged.
        if (adapter instanceof SectionPositionIndexer) {
            this.indexAdapter = (SectionPositionIndexer) adapter;

        }
        if (adapter instanceof ContactUpdateHelper.KanaData) {
            this.adapter = adapter;
            ((ContactUpdateHelper.KanaData) this.adapter).sectionLetters = "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1";
            this.sections = (String[]) indexAdapter.getSections();
            this.sectionOffsets = new float[sections.length];
        } else if (adapter instanceof OrganiListFragment.ContactAdapter) {
            this.adapter = adapter;
            ((OrganiListFragment.ContactAdapter) this.adapter).sectionLetters = "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1";
            this.sections = (String[]) indexAdapter.getSections();
            this.sectionOffsets = new float[sections.length];
        } else if (adapter instanceof OrganiMemberListFragment.ContactAdapter) {

            this.adapter = adapter;
            ((OrganiMemberListFragment.ContactAdapter) this.adapter).sections = "\u3042\u304b\u3055\u305f\u306a\u306f\u307e\u3084\u3089\u308f\u4ed6\u82f1";
            this.sections = (String[]) indexAdapter.getSections();
            this.sectionOffsets = new float[sections.length];
        }
    }

    @Override
    public boolean onDown(float x, float y) {
        // Hit test for the main strip. Horizontally only the inner edge is checked (x ≤ right on
        // the left side, x ≥ left on the right side), so touches in the outer padding also count.
        // Vertically the padded ends are included and later clamped by getSectionAt.
        if (indexBounds == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= indexBounds.right && y >= indexBounds.top
                    && y <= indexBounds.top + indexBounds.height();
        } else {
            return x >= indexBounds.left
                    && y >= indexBounds.top
                    && y <= indexBounds.top + indexBounds.height();
        }
    }

    @Override
    public boolean onMove(float x, float y) {
        // Hit test for the sub strip, whose horizontal range runs from its outer edge to the
        // middle of the main strip. Because onTouchEvent checks onDown first, the inner half of
        // the main strip still selects main sections.
        if (subBounds == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= subBounds.right && x >= indexBounds.left + (indexBounds.width() / 2)
                    && y >= subBounds.top && y <= subBounds.top + subBounds.height();
        } else {
            return x >= subBounds.left && x <= indexBounds.left + (indexBounds.width() / 2)
                    && y >= subBounds.top && y <= subBounds.top
                            + subBounds.height();
        }
    }

    @Override
    public boolean onUp(float x, float y) {
        // Hit test for the second strip; horizontally it checks only the side facing away from the
        // screen edge, so touches nearer the edge that missed the main and sub strips also count.
        // It is true only while drawSecondIndex has built non-empty bounds.
        if (secondBounds == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= secondBounds.right && y >= secondBounds.top
                    && y <= secondBounds.top + secondBounds.height();
        } else {
            return x >= secondBounds.left && y >= secondBounds.top
                    && y <= secondBounds.top + secondBounds.height();
        }
    }

    /**
     * アダプタの一覧から有効なセカンドインデックスを作成する
     * 
     * @param adapter アダプタ
     * @param primaryStr 一文字目のひらがな文字列
     * @return マップ
     */
    private LinkedHashMap<String, Integer> buildSecondIndex(Adapter adapter, String primaryStr) {

        // マップ作成
        if (adapter != null) {
            // Scans the adapter's list in order. For each sort key that begins with primaryStr and
            // is longer than one char, it records the key's second char with the first position
            // where that char appears. Example: primaryStr "a" and keys "ab", "ac", "abz" give
            // {b=0, c=1}. Results go into this.secondIndexMap, which is also returned.
            if (adapter instanceof ContactUpdateHelper.KanaData) {
                List<Contact> contacts = ((ContactUpdateHelper.KanaData) adapter).contacts;
                if (contacts != null) {
                    String reading = null;

                    // Every second character is stored once, at the first entry that carries it.
                    for (int pos = 0; pos < contacts.size(); pos++) {
                        Contact contact = contacts.get(pos);
                        // ふりがな
                        reading = contact.sortKey;

                        // 一文字以上の文字列の場合
                        if (!TextUtils.isEmpty(primaryStr) && !TextUtils.isEmpty(reading)
                                && reading.indexOf(primaryStr) == 0 && reading.length() > 1) {
                            String secondStr = reading.substring(1, 2);
                            // A get returning null means the char has not been seen yet, since
                            // every stored value is a boxed position and never null.
                            if (secondIndexMap.get(secondStr) == null) {
                                secondIndexMap.put(secondStr, pos);
                            }
                        }
                    }
                }
            } else if (adapter instanceof OrganiListFragment.ContactAdapter) {
                List<ContactEntry> items = ((OrganiListFragment.ContactAdapter) adapter).contacts;

                String furigana = null;
                for (int pos = 0; pos < items.size(); pos++) {
                    ContactEntry item = items.get(pos);
                    // ふりがな
                    furigana = item.sortKey;

                    // 一文字以上の文字列の場合
                    if (!TextUtils.isEmpty(primaryStr) && !TextUtils.isEmpty(furigana)
                            && furigana.indexOf(primaryStr) == 0 && furigana.length() > 1) {
                        String secondStr = furigana.substring(1, 2);
                        if (secondIndexMap.get(secondStr) == null) {
                            secondIndexMap.put(secondStr, pos);
                        }
                    }
                }
            } else if (adapter instanceof OrganiMemberListFragment.ContactAdapter) {
                List<Contact2> items = ((OrganiMemberListFragment.ContactAdapter) adapter).items;

                String furigana = null;
                for (int pos = 0; pos < items.size(); pos++) {
                    Contact2 item = items.get(pos);
                    // ふりがな
                    furigana = item.sortKey;

                    // 一文字以上の文字列の場合
                    if (!TextUtils.isEmpty(primaryStr) && !TextUtils.isEmpty(furigana)
                            && furigana.indexOf(primaryStr) == 0 && furigana.length() > 1) {
                        String secondStr = furigana.substring(1, 2);
                        if (secondIndexMap.get(secondStr) == null) {
                            secondIndexMap.put(secondStr, pos);
                        }
                    }
                }
            }
        }
        // With no adapter or an unknown adapter type, the map comes back as it was given, which is
        // empty when freshly created.
        return this.secondIndexMap;
    }

    /**
     * 指定した要素数からサンプリングする
     * 
     * @param src 元となるマップ
     * @param count サンプリングする数
     * @return サンプリング後のマップ
     */
    private static LinkedHashMap<String, Integer> sampleMap(
            LinkedHashMap<String, Integer> src,
            int count) {

        // Picks count evenly spaced entries by ordinal, with step = size / count and ordinal
        // floor(step × i) - 1 for i = 1..count. Example: 30 entries and count 12 give step 2.5 and
        // ordinals 1, 4, 6, 9, 11, 14, 16, 19, 21, 24, 26, 29. The caller samples only when size
        // exceeds count, so step is above 1 and the ordinals are distinct.
        BigDecimal bigSrc = new BigDecimal((double) src.size() / (double) count);

        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 1; i < count + 1; i++) {
            BigDecimal mul = new BigDecimal(i);
            BigDecimal bigDst = bigSrc.multiply(mul);
            indexes.add(bigDst.intValue() - 1);
        }

        // 結果リスト
        LinkedHashMap<String, Integer> result = new LinkedHashMap<String, Integer>();

        int i = 0;
        // そのインデックスの要素を取り出す
        for (Map.Entry<String, Integer> entry : src.entrySet()) {
            // Entries are visited in their original order, so the sample keeps first-seen order.
            if (indexes.contains(i)) {
                result.put(entry.getKey(), entry.getValue());
            }
            ++i;
        }
        return result;
    }

    /**
     * セカンドインデックスを描画する
     * 
     * @param canvas
     */
    private void drawSecondIndex(Canvas canvas) {

        // 表示するセカンドインデックス数
        int secondIndexTargetSize = this.subIndexCount;

        // The cap is 26 when ContactUtils.isKanaChar accepts the label's first char, and 12
        // otherwise.
        if (!TextUtils.isEmpty(currentLabel) && currentLabel.length() > 0
                && ContactUtils.isKanaChar(currentLabel.charAt(0))) {
            secondIndexTargetSize = this.kanaSubIndexCount;
        }

        // セカンドインデックスの文字
        Paint backPaint = new Paint();
        backPaint.setColor(Color.WHITE);
        backPaint.setAntiAlias(true);
        backPaint.setTextSize(fontSize * scaledDensity);

        StringBuilder secondSb = new StringBuilder();
        LinkedHashMap<String, Integer> secondIndexTmpMap = null;

        if (!TextUtils.isEmpty(currentLabel)) {
            String primaryStr = currentLabel;

            // Maps are cached per label. The first draw for a label stores an empty map before
            // building, then swaps in a sample when the build exceeds the cap. Later frames reuse
            // the cached map until reset drops the cache, so changed list data shows only after
            // reset.
            if (mapCache == null) {
                mapCache = new HashMap<String, LinkedHashMap<String, Integer>>();
            }

            if (mapCache.get(primaryStr) == null) {
                this.secondIndexMap = new LinkedHashMap<String, Integer>();
                mapCache.put(primaryStr, this.secondIndexMap);

                // キャッシュがなければ作成
                secondIndexTmpMap = buildSecondIndex(adapter, primaryStr);

                if (secondIndexTmpMap != null
                        && secondIndexTmpMap.size() > secondIndexTargetSize) {
                    this.secondIndexMap = sampleMap(secondIndexTmpMap, secondIndexTargetSize);
                    mapCache.put(primaryStr, this.secondIndexMap);
                }

            } else {
                this.secondIndexMap = mapCache.get(primaryStr);
            }
            // From here on, secondIndexTmpMap holds the map for this label, which is at most the
            // cap in size.
            secondIndexTmpMap = this.secondIndexMap;

            // マップに要素があるか
            if (this.secondIndexMap != null && this.secondIndexMap.size() > 0) {
                // 表示する文字を連結
                int count = 0;
                // Every key is a single character, so position k in secondSb matches entry k; the
                // overlay below relies on this when it reads charAt(secondSelected).
                for (Map.Entry<String, Integer> entry : this.secondIndexMap.entrySet()) {
                    if (count < secondIndexTargetSize) {
                        secondSb.append(entry.getKey());
                    }
                    ++count;
                }

            }

            // The map and the joined characters are pushed to whichever of the three adapter types
            // is attached.
            ListAdapter nowAdapter = listView.getAdapter();
            if (nowAdapter instanceof ContactUpdateHelper.KanaData) {
                // セカンドインデックスの文字をセット
                ((ContactUpdateHelper.KanaData) nowAdapter).setSections(secondIndexTmpMap,
                        secondSb.toString());
            } else if (nowAdapter instanceof OrganiListFragment.ContactAdapter) {
                // セカンドインデックスの文字をセット
                ((OrganiListFragment.ContactAdapter) nowAdapter).setSections(secondIndexTmpMap,
                        secondSb.toString());
            } else if (nowAdapter instanceof OrganiMemberListFragment.ContactAdapter) {
                // セカンドインデックスの文字をセット
                ((OrganiMemberListFragment.ContactAdapter) nowAdapter).setCustomSections(secondIndexTmpMap,
                        secondSb.toString());
            }

            // Number of rows actually drawn: the map size, capped at the target.
            int secondIndexTmpMapSize = 0;
            if (secondIndexTmpMap != null) {
                if (secondIndexTmpMap.size() > secondIndexTargetSize) {
                    secondIndexTmpMapSize = secondIndexTargetSize;
                } else {
                    secondIndexTmpMapSize = secondIndexTmpMap.size();
                }
            }

            // セカンドインデックスの上端の位置
            // 一番下のローマ字か否かで処理を変える
            if (AppConstants.kanaRows.length - 1 == this.selectedIndex) {
                // For the last kana row the second strip uses 27 equal rows over the strip height,
                // starting one row below the top.
                this.subRowHeight = (this.indexBounds.height() - this.padding)
                        / (float) 27;
                this.secondTop = this.indexBounds.top + this.subRowHeight;
            } else {
                if (this.selectedIndex >= 0) {
                    this.subRowHeight = this.itemHeight;

                    int shift = 0;
                    // The strip starts at the selected main letter but is raised so that it ends
                    // by the 12th main row: selectedIndex 8 with 7 entries gives shift 7 - (12 -
                    // 8) = 3 and a top at sectionOffsets[5]. Math.max keeps the index from going
                    // below 0.
                    if (secondIndexTmpMapSize > 12 - selectedIndex) {
                        shift = secondIndexTmpMapSize - (12 - selectedIndex);
                    }

                    this.secondTop = this.sectionOffsets[Math.max(0, this.selectedIndex - shift)];

                } else if (this.subIndex >= 0) {
                    this.secondTop = this.sectionTop;

                    int shift = 0;
                    if (secondIndexTargetSize == this.subIndexCount) {
                        // nullだとNPしちゃうので対応
                        int pos_y = 0;
                        if (sectionOffsets != null) {
                            for (int i = 0; i < sectionOffsets.length; i++) {
                                if (this.sectionTop == sectionOffsets[i]) {
                                    pos_y = i;
                                }
                            }
                        }

                        // 下にはみ出す分だけ上にずらす
                        if (secondIndexTmpMapSize > 12 - pos_y) {
                            shift = secondIndexTmpMapSize - (12 - pos_y);
                        }
                    }
                    this.secondTop = this.sectionTop - this.rowHeight * shift;
                }
            }

            // Computed like sectionBottom in drawSubIndex, as top - padding + rowHeight × rows,
            // for example 200 - 20 + 46.7 × 7 ≈ 507.
            this.secondBottom = this.secondTop - this.padding + this.subRowHeight
                    * secondIndexTmpMapSize;

        }

        // タッチの位置に薄い色をセット
        if (this.secondSelected >= 0) {
            // 選択されたセカンドインデックス部分をFillする
            Paint overlayPaint = new Paint();
            // The overlay shows the label followed by the selected second character, in a box two
            // glyph heights wide centred in the view.
            overlayPaint.setColor(this.themeColor);
            overlayPaint.setAlpha(150);
            overlayPaint.setAntiAlias(true);
            overlayPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            // 文字
            Paint overlayText = new Paint();
            overlayText.setColor(Color.WHITE);
            overlayText.setAntiAlias(true);
            float srcTextSize = 80f;
            overlayText.setTextSize(srcTextSize * scaledDensity);

            // 大きな文字の幅を取得
            if (secondIndexTmpMap != null && secondIndexTmpMap.size() > secondSelected
                    && secondSelected >= 0) {
                // 文字列を構成する
                // マーカーの文字を取得する
                String secondStr = null;
                if (secondIndexTmpMap.size() > secondSelected) {
                    secondStr = String.valueOf(secondSb.charAt(secondSelected));
                }
                if (!TextUtils.isEmpty(currentLabel) && !TextUtils.isEmpty(secondStr)) {

                    String bigCharStr = currentLabel + secondStr;
                    float overlayTextWidth = overlayText.measureText(bigCharStr);

                    // 丸い四角を表示したい
                    float r = overlayText.descent() - overlayText.ascent() + this.smallPadding * 2;
                    // 幅2文字分
                    float ovalWidth = (overlayText.descent() - overlayText.ascent()) * 2 + this.smallPadding * 2;

                    RectF oval = new RectF((viewWidth - ovalWidth) / 2, (viewHeight - r) / 2,
                            (viewWidth - ovalWidth) / 2 + ovalWidth, (viewHeight - r) / 2 + r);
                    canvas.drawRoundRect(oval, density * 5, density * 5, overlayPaint);
                    // 大きい文字を描画
                    // その２文字の文字列を出す

                    canvas.drawText(bigCharStr, oval.left + (ovalWidth - overlayTextWidth) / 2 - 1,
                            oval.top + this.smallPadding - overlayText.ascent() + 1, overlayText);
                }
            }
        }

        // セカンドインデックスが空の場合は表示しない
        if (secondIndexTmpMap != null && secondIndexTmpMap.size() > 0) {
            // インデクサの背景

            if ("1".equals(indexerPosition)) {
                // The second strip is two indexer widths wide and sits just beyond the sub strip,
                // whose far edge lies three widths from the padding; its top is one row above the
                // first baseline.
                this.secondBounds = new RectF(this.padding + this.indexerWidth * 3,
                        secondTop - this.subRowHeight, this.padding + this.indexerWidth * 5,
                        secondBottom);

            } else {
                this.secondBounds = new RectF(viewWidth - this.padding - this.indexerWidth * 5,
                        secondTop - this.subRowHeight,
                        viewWidth - this.padding - this.indexerWidth * 3, secondBottom);
            }

            Paint secondBackPaint = new Paint();
            secondBackPaint.setColor(this.themeColor);
            secondBackPaint.setAlpha(150);
            secondBackPaint.setAntiAlias(true);
            canvas.drawRoundRect(secondBounds, density * 5, density * 5, secondBackPaint);

        } else {
            // An empty or missing map leaves no bounds, so onUp cannot hit a strip that is not
            // drawn.
            this.secondBounds = null;
        }

        if (secondIndexTmpMap != null && this.secondBounds != null
                && secondIndexTmpMap.size() > 0) {

            int i = 0;
            // セカンドインデックスを描画
            for (Map.Entry<String, Integer> entry : secondIndexTmpMap.entrySet()) {
                // Entries beyond the cap are skipped; text is centred across the strip width, and
                // baselines step by subRowHeight from secondTop.
                if (secondIndexTargetSize > i) {
                    if ("1".equals(indexerPosition)) {
                        // Left base
                        float secondTextWidth = backPaint.measureText(entry.getKey());

                        float textOffset = (this.secondBounds.width() - secondTextWidth) / 2;

                        canvas.drawText(entry.getKey(),
                                this.secondBounds.right - textOffset - secondTextWidth,
                                (this.subRowHeight * i) + this.secondTop, backPaint);
                    } else {
                        // 中心位置X
                        float textOffset = (this.secondBounds.width() - backPaint.measureText(entry
                                .getKey())) / 2;

                        // Yは左側でのセンタリングは不要
                        canvas.drawText(entry.getKey(), this.secondBounds.left + textOffset,
                                (this.subRowHeight * i) + this.secondTop, backPaint);

                    }
                }
                ++i;
            }
        }
    }

    /**
     * Only the per-label cache is dropped; the next drawSecondIndex rebuilds the map for the
     * current label from the adapter's current list.
     */
    @Override
    public void reset() {

        // マップのキャッシュをクリアすればよい
        this.mapCache = null;
    }

}
