/*
 * Draws a translucent letter index bar along one side of a ListView and turns touches on it into
 * list jumps. It also draws a second column listing the second characters of sort keys within the
 * chosen section. The host must call onPositionChanged with the view size first, since drawing and
 * every hit test return early while indexRect is null. onDraw and drawSubIndex compute the
 * geometry (itemHeight, subIndexRect) that onTouchEvent later hit-tests through onDown, onMove and
 * onUp, so the sub-index becomes touchable only after a draw. Sub-index maps are built from the
 * adapter's contact list, capped at maxSubIndexCount by sampling, cached per section and handed
 * back to the adapter.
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

import jp.com.quavetia.contactsxpro.ContactUpdateHelper;
import jp.com.quavetia.contactsxpro.OrganiListFragment;
import jp.com.quavetia.contactsxpro.OrganiMemberListFragment;
import jp.com.quavetia.contactsxpro.R;
import jp.com.quavetia.contactsxpro.SectionPositionIndexer;
import jp.com.quavetia.contactsxpro.model.Contact;
import jp.com.quavetia.contactsxpro.model.Contact2;
import jp.com.quavetia.contactsxpro.model.ContactEntry;

public final class SideIndexBar extends GestureHandler {

    /**
     * 1 expands and 3 collapses expandFactor in the handler; 2 or any other value leaves it
     * unchanged and stops the chain of steps.
     */
    int animState = 0;
    /**
     * Animation progress from 0 (collapsed) to 1 (expanded); the handler snaps it to these end
     * values.
     */
    float expandFactor;

    // Steps the expand (1) / collapse (3) animation every 10 ms
    private Handler animationHandler = new Handler() {
        // States 1 and 3 keep posting further steps after reaching their end value and redraw the
        // list each time; only state 2 or an unknown state ends the chain.
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (animState) {
                case 1:
                    // Each step covers 20% of the remaining distance. From 0 the values run 0.2,
                    // 0.36, 0.488 … 0.914, which passes 0.9 on the eleventh step (about 110 ms)
                    // and snaps to 1.
                    expandFactor = (float) (expandFactor + (1.0F - expandFactor) * 0.2);
                    if (expandFactor > 0.9) {
                        expandFactor = 1.0F;
                    }
                    listView.invalidate();
                    scheduleAnimationStep();
                    return;
                case 2:
                    return;
                case 3:
                    // Each collapse step removes 20% of the current value; below 0.1 it snaps to
                    // 0, so the geometric decay ends on an exact value.
                    expandFactor = (float) (expandFactor - expandFactor * 0.2);
                    if (expandFactor < 0.1) {
                        expandFactor = 0.0F;
                    }
                    listView.invalidate();
                    scheduleAnimationStep();
                    break;
                default:
                    break;
            }
        }
    };

    private int viewWidth;
    private int viewHeight;

    /**
     * Height of one letter slot in the main bar, written by onDraw and reused as the sub-index row
     * height.
     */
    float itemHeight;
    float subItemHeight;

    private float indexWidth;
    private float padding;
    private float smallPadding;
    private float density;
    private float scaledDensity;
    private String indexerPosition;

    private RectF indexRect;
    private RectF expandedRect;
    /**
     * Null means no sub-index is on screen, and onUp then never matches.
     */
    RectF subIndexRect = null; // for sub index
    /**
     * Baseline of the first sub-index row. It changes only while a main section is selected, so it
     * stays put while the finger is on the sub-index.
     */
    float subTop = 0;
    float subBottom = 0;

    private StateListener listener;

    /**
     * Index into sections, or -1 when none is selected.
     */
    private int selectedSection = -1; // currently selected
    private LinkedHashMap<String, Integer> subIndexMap = null;
    /**
     * Sub-index row under the finger, or -1.
     */
    private int touchedSubIndex = -1;
    /**
     * Section whose sub-index is drawn. It is cleared when a touched section has no list position.
     */
    private String currentSection = null;
    /**
     * Sub-index maps keyed by section. reset() clears it so the next draw rebuilds them.
     */
    private Map<String, LinkedHashMap<String, Integer>> subIndexCache = null;
    /**
     * Caps the rows in the sub-index; larger maps are sampled down to this count.
     */
    private int maxSubIndexCount = 26;
    private ContactUpdateHelper.KanaData sectionListAdapter = null;
    private boolean visible = true;

    ListView listView = null;
    private Adapter baseAdapter = null;
    private SectionPositionIndexer sectionAdapter = null;
    private String[] sections = null;

    int themeColor = 0;
    private int fontSize = 0;

    /**
     * Baseline y of each main-bar letter, refreshed on every draw.
     */
    private float[] sectionPositions = null;
    /**
     * Last list position jumped to; reused when the indexer answers -99 for a section.
     */
    private int lastPosition = 0;

    public SideIndexBar(Context context, ListView listView) {

        // Example: density 3 with indexerSize "1" gives a 90 px wide bar with 30 px padding. An
        // indexerSize outside "0" to "2" leaves indexWidth at 0.
        density = context.getResources().getDisplayMetrics().density;
        scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        setAdapter(this.listView.getAdapter());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        String theme = sp.getString("theme_color", "0");

        if ("0".equals(theme)) {
            themeColor = ContextCompat.getColor(context, R.color.blue2);
        } else if ("1".equals(theme)) {
            themeColor = ContextCompat.getColor(context, R.color.pink);
        } else {
            themeColor = sp.getInt("key_test_color1", 0xFF989B9E);
        }

        fontSize = sp.getInt("indexFontsize", 14);
        String indexerSize = sp.getString("indexerSize", "1");
        if ("0".equals(indexerSize)) {
            indexWidth = 20 * density;
        } else if ("1".equals(indexerSize)) {
            indexWidth = 30 * density;
        } else if ("2".equals(indexerSize)) {
            indexWidth = 40 * density;
        }

        padding = 10 * density;
        smallPadding = 5 * density;

        // "1" puts the bar at the left edge; any other value puts it at the right.
        indexerPosition = sp.getString("indexerPosition", "0");
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down outside the main bar, the expanded area and the sub-index hides the
                // overlay and falls through to return false, leaving the event to the list.
                if (!onDown(event.getX(), event.getY()) && !onMove(event.getX(), event.getY())
                        && !onUp(event.getX(), event.getY())) {
                    visible = false;
                    expandedRect = null;
                    subIndexRect = null;
                    notifyVisibility(false);
                    break;
                }
                visible = true;
                enabled = true;
                // The main bar is tested before the sub-index because onUp bounds x on one side
                // only, so it also matches points over the main bar.
                if (onDown(event.getX(), event.getY())) {
                    touchedSubIndex = -1;
                    selectedSection = sectionForY(event.getY());
                    int position = sectionAdapter.getPositionForSection(selectedSection);
                    // -1 means the section has no rows: currentSection is cleared and the list
                    // redrawn, so no sub-index shows. -99 means jump back to lastPosition.
                    if (position != -1) {
                        if (-99 == position) {
                            listView.setSelection(lastPosition);
                        } else {
                            lastPosition = position;
                            listView.setSelection(lastPosition);
                        }
                    } else {
                        currentSection = null;
                        listView.invalidate();
                    }
                } else if (onUp(event.getX(), event.getY())) {
                    visible = true;
                    touchedSubIndex = subIndexForY(event.getY());
                    // The sub-index row is mapped to a list position through positionToSection; -1
                    // leaves the list where it is.
                    int position = sectionAdapter.positionToSection(touchedSubIndex);
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
                notifyVisibility(true);
                return true;
            case MotionEvent.ACTION_UP:
                dismiss();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves count only after a press that landed on the bar. dismiss() clears the
                // flag.
                if (enabled) {
                    // Off the main bar, a move over the sub-index clears selectedSection. That
                    // removes the large section letter, while currentSection keeps the same
                    // sub-index on screen.
                    if (!onDown(event.getX(), event.getY()) && !onMove(event.getX(), event.getY())) {
                        if (onUp(event.getX(), event.getY())) {
                            selectedSection = -1;
                            touchedSubIndex = subIndexForY(event.getY());
                            int position = sectionAdapter.positionToSection(touchedSubIndex);
                            if (position != -1) {
                                listView.setSelection(position);
                            }
                        }
                    } else if (onDown(event.getX(), event.getY())) {
                        touchedSubIndex = -1;
                        selectedSection = sectionForY(event.getY());
                        int position = sectionAdapter.getPositionForSection(selectedSection);
                        if (position != -1) {
                            if (-99 == position) {
                                listView.setSelection(lastPosition);
                            } else {
                                lastPosition = position;
                                listView.setSelection(lastPosition);
                            }
                        } else {
                            currentSection = null;
                            listView.invalidate();
                        }
                    }
                    notifyVisibility(true);
                    // While enabled, every move is consumed, even off the bar, so the list does
                    // not scroll under the finger.
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public final void dismiss() {
        // Runs once per gesture because it clears enabled. currentSection and the cache are kept,
        // so onDraw goes on drawing that section's sub-index and rebuilds subIndexRect on the next
        // pass.
        if (enabled) {
            enabled = false;
            selectedSection = -1;
            touchedSubIndex = -1;
            notifyVisibility(false);
            expandedRect = null;
            subIndexRect = null;
        }
    }

    @Override
    public final void onPositionChanged(int width, int height) {
        // Example: width 1080, padding 30 and indexWidth 90 on the right give a bar from x 960 to
        // 1050 and from y 30 to height minus 30.
        viewWidth = width;
        this.viewHeight = height;
        if ("1".equals(indexerPosition)) {
            indexRect = new RectF(padding, padding, padding
                    + indexWidth, height - padding);
        } else {
            indexRect = new RectF(width - padding - indexWidth, padding, width
                    - padding, height - padding);
        }
    }

    @Override
    public final boolean onDown(float x, float y) {
        // Main-bar hit test. On the right side only the bar's left edge bounds x, so the strip out
        // to the screen edge counts; on the left side only the right edge does.
        if (indexRect == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= indexRect.right && y >= indexRect.top
                    && y <= indexRect.top + indexRect.height();
        } else {
            return x >= indexRect.left && y >= indexRect.top
                    && y <= indexRect.top + indexRect.height();
        }
    }

    @Override
    public final boolean onMove(float x, float y) {
        // Matches the expanded area only up to the middle of the main bar in x; with no
        // expandedRect nothing matches.
        if (expandedRect == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= expandedRect.right
                    && x >= indexRect.left + indexRect.width() / 2
                    && y >= expandedRect.top
                    && y <= expandedRect.top + expandedRect.height();
        } else {
            return x >= expandedRect.left
                    && x <= indexRect.left + indexRect.width() / 2
                    && y >= expandedRect.top
                    && y <= expandedRect.top + expandedRect.height();
        }
    }


    @Override
    public final boolean onUp(float x, float y) {
        // Sub-index hit test, bounded in x only on the side facing the middle of the screen.
        if (subIndexRect == null) {
            return false;
        }
        if ("1".equals(indexerPosition)) {
            return x <= subIndexRect.right
                    && y >= subIndexRect.top
                    && y <= subIndexRect.top + subIndexRect.height();
        } else {
            return x >= subIndexRect.left
                    && y >= subIndexRect.top
                    && y <= subIndexRect.top + subIndexRect.height();
        }
    }

    /**
     * get index string position by touched coord
     */
    private int sectionForY(float y) {
        // With no sections, every y maps to section 0.
        if (sections == null || sections.length == 0) {
            return 0;
        }

        if (y < indexRect.top + padding) {
            return 0;
        }

        if (y >= indexRect.top + indexRect.height() - padding) {
            return sections.length - 1;
        }

        // Example: top 30, height 1800, padding 30 and 27 sections give slots of 1740/27 ≈ 64.4
        // px, so y 500 gives (500-60)/64.4 ≈ 6.8, which is section 6. The padding bands clamp to
        // the first and last section.
        return (int) ((y - indexRect.top - padding) / ((indexRect.height() - padding * 2) / sections.length));
    }

    private int subIndexForY(float y) {
        if (subIndexMap == null) {
            return 0;
        }

        if (y < subIndexRect.top + padding) {
            return 0;
        }

        if (y >= subIndexRect.top + subIndexRect.height() - padding) {

            if (subIndexMap != null && subIndexMap.size() > 0) {
                return subIndexMap.size() - 1;
            } else {
                return -1;
            }
        }

        // Divides the padded height by the number of drawn rows (at most maxSubIndexCount),
        // matching how drawSubIndex lays rows out. Near the bottom it clamps to the last row, or
        // to -1 when the map is empty.
        return (int) ((y - subIndexRect.top - padding) / ((subIndexRect.height() - padding * 2) / (subIndexMap != null ? subIndexMap.size() > maxSubIndexCount ? maxSubIndexCount : subIndexMap.size() : 0)));
    }

    @Override
    public final void setListener(StateListener listener) {
        this.listener = listener;
    }

    private void notifyVisibility(boolean visible) {
        if (listener != null) {
            // locked follows visibility only when a listener is registered.
            locked = visible;
            listener.onStateChanged(visible);
        }
    }

    @Override
    public final void setAdapter(Adapter adapter) {
        // The three supported adapters are read through sectionAdapter, so they must also
        // implement SectionPositionIndexer. Each gets the 27-character letter string before its
        // sections are fetched, and sectionPositions is sized to match. Other adapters leave the
        // earlier state in place.
        if (adapter instanceof SectionPositionIndexer) {
            sectionAdapter = (SectionPositionIndexer) adapter;
        }
        if (adapter instanceof ContactUpdateHelper.KanaData) {
            baseAdapter = adapter;
            sectionListAdapter = ((ContactUpdateHelper.KanaData) adapter);
            sectionListAdapter.sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            sections = (String[]) sectionAdapter.getSections();
            sectionPositions = new float[sections.length];
        } else if (adapter instanceof OrganiListFragment.ContactAdapter) {
            baseAdapter = adapter;
            ((OrganiListFragment.ContactAdapter) adapter).sectionLetters = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            sections = (String[]) sectionAdapter.getSections();
            sectionPositions = new float[sections.length];
        } else if (adapter instanceof OrganiMemberListFragment.ContactAdapter) {
            baseAdapter = adapter;
            ((OrganiMemberListFragment.ContactAdapter) adapter).sections = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            sections = (String[]) sectionAdapter.getSections();
            sectionPositions = new float[sections.length];
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {

        if (indexRect == null) {
            return;
        }

        Paint rectPaint = new Paint();
        rectPaint.setColor(themeColor);
        rectPaint.setAlpha(150);
        rectPaint.setAntiAlias(true);
        canvas.drawRoundRect(indexRect, 5 * density, 5 * density, rectPaint);

        if (sections == null || sections.length <= 0) {
            return;
        }

        // The selected letter is drawn at 80 sp inside a square popup centred in the view. The
        // square's side is the text line height plus padding.
        if (selectedSection >= 0) {
            Paint selectedPaint = new Paint();
            selectedPaint.setColor(themeColor);
            selectedPaint.setAlpha(150);
            selectedPaint.setAntiAlias(true);
            selectedPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(80 * scaledDensity);

            float width = textPaint.measureText(sections[selectedSection]);
            float height = textPaint.descent() - textPaint.ascent() + smallPadding * 2;
            RectF rect = new RectF((viewWidth - height) / 2, (viewHeight - height) / 2,
                    (viewWidth - height) / 2 + height, (viewHeight - height) / 2 + height);
            canvas.drawRoundRect(rect, 5 * density, 5 * density, selectedPaint);
            float x = rect.left + (height - width) / 2 - 1;
            float y = rect.top + smallPadding
                    - textPaint.ascent() + 1;


            canvas.drawText(sections[selectedSection], x, y, textPaint);
        }

        // The condition also holds for -1, so the sub-index keeps drawing after the finger leaves
        // the main bar. currentSection changes only for sections that have a list position.
        if (selectedSection < 27 && visible) {

            if (selectedSection >= 0 && sectionAdapter.getPositionForSection(selectedSection) != -1) {
                currentSection = sections[selectedSection];
            }

            // drawSubIndex runs before itemHeight is recomputed below, so it lays out with the
            // value from the previous draw (0 on the first one).
            drawSubIndex(canvas);
        }

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontSize * scaledDensity);

        float opr = (indexRect.height() - padding * 2) / sections.length;

        itemHeight = (indexRect.height() - padding * 2) / sections.length;
        // Centres the text line vertically in a slot. The baseline is the slot top plus this
        // offset minus the negative ascent.
        textOffset = (itemHeight - (textPaint.descent() - textPaint.ascent())) / 2;

        for (int i = 0; i < sections.length; i++) {
            float width = (indexWidth - textPaint.measureText(sections[i])) / 2;
            float height = indexRect.top + padding + (opr * i)
                    + textOffset
                    - textPaint.ascent();

            sectionPositions[i] = height;
            canvas.drawText(sections[i], indexRect.left + width, height,
                    textPaint);


        }

    }

    float textOffset;

    private void drawSubIndex(Canvas canvas) {
        // Resolves the map for currentSection and passes its keys to the adapter. It then draws
        // the large two-letter popup for a touched row, then the column itself, and sets
        // subIndexRect for onUp.
        LinkedHashMap<String, Integer> iMap = null;

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(fontSize * scaledDensity);
        if (!TextUtils.isEmpty(currentSection)) {
            String section = currentSection;

            if (subIndexCache == null) {
                subIndexCache = new HashMap<>();
            }
            if (subIndexCache.get(section) == null) {
                // A fresh map goes into both the field and the cache before collectSubIndex runs,
                // because collectSubIndex fills subIndexMap itself and returns it. The cache then
                // holds even an empty result, so a section with no second characters is not
                // scanned again.
                subIndexMap = new LinkedHashMap<>();
                subIndexCache.put(section, subIndexMap);

                iMap = collectSubIndex(baseAdapter, section);

                // An oversized map is replaced in the cache by an evenly sampled copy.
                if (iMap != null && iMap.size() > maxSubIndexCount) {
                    subIndexMap = sampleSubIndex(iMap);
                    subIndexCache.put(section, subIndexMap);
                }
                if (subIndexMap.size() > maxSubIndexCount) {
                    subIndexMap = sampleSubIndex(subIndexMap);
                    subIndexCache.put(section, subIndexMap);
                }
            } else {
                subIndexMap = subIndexCache.get(section);

            }

            iMap = subIndexMap;

            // Each key is a single character from substring(1, 2), so index i in this string names
            // the i-th drawn row. The charAt lookup for touchedSubIndex relies on that.
            StringBuilder sb = new StringBuilder();
            if (iMap != null && iMap.size() > 0) {
                int i = 0;
                for (Map.Entry<String, Integer> entry : iMap.entrySet()) {
                    if (i < maxSubIndexCount) {
                        sb.append(entry.getKey());
                    }
                    i++;
                }
            }

            ListAdapter adapter = listView.getAdapter();
            if (adapter instanceof ContactUpdateHelper.KanaData) {
                ((ContactUpdateHelper.KanaData) adapter).setSections(subIndexMap, sb.toString());
            } else if (adapter instanceof OrganiListFragment.ContactAdapter) {
                ((OrganiListFragment.ContactAdapter) adapter).setSections(subIndexMap, sb.toString());
            } else if (adapter instanceof OrganiMemberListFragment.ContactAdapter) {
                ((OrganiMemberListFragment.ContactAdapter) adapter).setCustomSections(subIndexMap, sb.toString());
            }

            if (touchedSubIndex >= 0) {
                Paint selectedPaint = new Paint();
                selectedPaint.setColor(themeColor);
                selectedPaint.setAlpha(150);
                selectedPaint.setAntiAlias(true);
                selectedPaint.setShadowLayer(3, 0, 0, Color.argb(64, 0, 0, 0));

                Paint subTextPaint = new Paint();
                subTextPaint.setColor(Color.WHITE);
                subTextPaint.setAntiAlias(true);
                subTextPaint.setTextSize(80 * scaledDensity);
                String sct = null;
                if (iMap != null && iMap.size() > touchedSubIndex && touchedSubIndex >= 0) {
                    if (iMap.size() > touchedSubIndex) {
                        sct = String.valueOf(sb.charAt(touchedSubIndex));
                    }
                    if (!TextUtils.isEmpty(currentSection) && !TextUtils.isEmpty(sct)) {

                        String selectStr = currentSection + sct;

                        float width = subTextPaint.measureText(selectStr);
                        float height = subTextPaint.descent() - subTextPaint.ascent() + smallPadding * 2;

                        // The popup is as wide as two text lines are high, plus padding, which
                        // leaves room for the section letter and the sub letter.
                        float rectWidth = smallPadding * 2 + (subTextPaint.descent() - subTextPaint.ascent()) * 2;

                        RectF rect = new RectF((viewWidth - rectWidth) / 2, (viewHeight - height) / 2,
                                (viewWidth - rectWidth) / 2 + rectWidth, (viewHeight - height) / 2 + height);
                        canvas.drawRoundRect(rect, 5 * density, 5 * density, selectedPaint);
                        float x = rect.left + (rectWidth - width) / 2 - 1;
                        float y = rect.top + smallPadding
                                - subTextPaint.ascent() + 1;

                        canvas.drawText(selectStr, x, y, subTextPaint);
                    }
                }
            }

            subItemHeight = itemHeight;

            if (selectedSection >= 0) {
                // Rows start two slot heights below the bar top, and the rectangle begins one row
                // above subTop so the first baseline falls inside it. Example: top 30, itemHeight
                // 64, padding 30 and 5 rows give subTop 158 and a rectangle from 94 to 158-30+320
                // = 448.
                subTop = indexRect.top + subItemHeight + subItemHeight;
            }

            int count = 0;
            if (iMap != null) {
                count = iMap.size() > maxSubIndexCount ? maxSubIndexCount : iMap.size();
            }

            subBottom = subTop - padding + subItemHeight * count;

        }

        Paint rectPaint = null;
        if (iMap != null && iMap.size() > 0) {
            // On the right the column is two bar widths wide and ends where the main bar begins.
            // On the left it is three wide and starts at the bar's outer edge, covering the bar.
            if ("1".equals(indexerPosition)) {
                subIndexRect = new RectF(padding, subTop - subItemHeight, padding + indexWidth + indexWidth + indexWidth, subBottom);
            } else {
                subIndexRect = new RectF(viewWidth - padding - indexWidth - indexWidth - indexWidth, subTop - subItemHeight, viewWidth - padding - indexWidth, subBottom);
            }
            rectPaint = new Paint();
            rectPaint.setColor(themeColor);
            rectPaint.setAlpha(150);
            rectPaint.setAntiAlias(true);
            canvas.drawRoundRect(subIndexRect, 5 * density, 5 * density, rectPaint);
        }

        if (iMap != null && subIndexRect != null) {
            if (iMap.size() > 0) {
                int i = 0;
                for (Map.Entry<String, Integer> entry : iMap.entrySet()) {
                    if (i < maxSubIndexCount) {
                        float width = 0;
                        float height = 0;
                        // On the left side the key is centred within the part of the column beyond
                        // the main bar, measured from the right edge. On the right side it is
                        // centred across the whole column.
                        if ("1".equals(indexerPosition)) {
                            width = textPaint.measureText(entry.getKey());
                            float left = (subIndexRect.width() - indexWidth - width) / 2;
                            height = subTop + subItemHeight * i;
                            canvas.drawText(entry.getKey(), subIndexRect.right - left - width, height, textPaint);
                        } else {
                            width = (subIndexRect.width() - textPaint.measureText(entry.getKey())) / 2;
                            height = subTop + subItemHeight * i;
                            canvas.drawText(entry.getKey(), subIndexRect.left + width, height, textPaint);
                        }
                    }
                    i++;
                }
            }
        }
    }

    // Maps the second character of each entry starting with the section to its first position.
    private LinkedHashMap<String, Integer> collectSubIndex(Adapter adapter, String section) {

        // Writes into the subIndexMap field, which must already hold a map. Only the first list
        // index of each second character is kept, in list order. Example: section "A" with sort
        // keys "AB", "AC", "AB" at positions 0 to 2 gives {B=0, C=1}; keys shorter than two
        // characters are skipped.
        if (adapter != null) {
            if (adapter instanceof ContactUpdateHelper.KanaData) {
                List<Contact> contacts = ((ContactUpdateHelper.KanaData) adapter).contacts;
                if (contacts != null) {
                    for (int i = 0; i < contacts.size(); i++) {
                        String kana = contacts.get(i).sortKey;
                        if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(kana) && kana.indexOf(section) == 0) {
                            if (kana.length() > 1) {
                                String key = kana.substring(1, 2);
                                if (subIndexMap.get(key) == null) {
                                    subIndexMap.put(key, i);
                                }
                            }
                        }
                    }
                }
            } else if (adapter instanceof OrganiListFragment.ContactAdapter) {
                List<ContactEntry> contacts = ((OrganiListFragment.ContactAdapter) adapter).contacts;
                for (int i = 0; i < contacts.size(); i++) {
                    String kana = contacts.get(i).sortKey;
                    if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(kana) && kana.indexOf(section) == 0) {
                        if (kana.length() > 1) {
                            String key = kana.substring(1, 2);
                            if (subIndexMap.get(key) == null) {
                                subIndexMap.put(key, i);
                            }
                        }
                    }
                }
            } else if (adapter instanceof OrganiMemberListFragment.ContactAdapter) {
                List<Contact2> contacts = ((OrganiMemberListFragment.ContactAdapter) adapter).items;
                for (int i = 0; i < contacts.size(); i++) {
                    String kana = contacts.get(i).sortKey;
                    if (!TextUtils.isEmpty(section) && !TextUtils.isEmpty(kana) && kana.indexOf(section) == 0) {
                        if (kana.length() > 1) {
                            String key = kana.substring(1, 2);
                            if (subIndexMap.get(key) == null) {
                                subIndexMap.put(key, i);
                            }
                        }
                    }
                }
            }
        }
        return subIndexMap;
    }

    // Picks maxSubIndexCount evenly spaced entries from the source map
    private LinkedHashMap<String, Integer> sampleSubIndex(LinkedHashMap<String, Integer> source) {
        // The step is the source size divided by the cap, and each k from 1 to the cap picks entry
        // floor(step·k) − 1. Example: 40 entries and a cap of 26 give a step of about 1.538, so k
        // = 1, 2, 3 pick entries 0, 2 and 3. Kept entries retain their keys, list positions and
        // order.
        BigDecimal serf = new BigDecimal((double) source.size() / (double) maxSubIndexCount);

        List<Integer> seedList = new ArrayList<>();

        for (int seed = 1; seed < maxSubIndexCount + 1; seed++) {
            seedList.add(serf.multiply(new BigDecimal(seed)).intValue() - 1);
        }

        LinkedHashMap<String, Integer> resuMap = new LinkedHashMap<>();

        int index = 0;
        for (Map.Entry<String, Integer> entry : source.entrySet()) {
            if (seedList.contains(index)) {
                resuMap.put(entry.getKey(), entry.getValue());
            }
            index++;
        }

        return resuMap;
    }

    @Override
    public final void reset() {
        // Drops every cached map; the next drawSubIndex rescans the adapter for the current
        // section.
        subIndexCache = null;
    }

    private void scheduleAnimationStep() {
        // Removing pending what-0 messages keeps at most one step queued, so repeated calls do not
        // speed up the animation.
        animationHandler.removeMessages(0);
        animationHandler.sendEmptyMessageAtTime(0, SystemClock.uptimeMillis() + 10L);
    }

}
