/*
 * A TTML document tree whose nodes hold timing, an id, origin and extent text, and style
 * references; it is built through the factory methods and addChild. For a given time, buildCues
 * walks the tree with a visitor that decides which block nodes contribute. The walk appends
 * paragraph text into a SpannableStringBuilder while recording each node's offsets, then styles
 * those ranges and tidies the whitespace. The region node passed in collects the origin/extent
 * pair of each returned cue, and getStylePair reads them back. getEventTimes lists the times at
 * which output can change, and resolveRegionPosition maps the active indexed node's region to
 * pixels.
 */
package com.google.android.exoplayer.text.ttml;

import android.graphics.Point;
import android.text.SpannableStringBuilder;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TtmlNode {

  /**
   * Filled only on the region node passed to buildCues. It stays null until resetPairs runs, so
   * addPair and getStylePair throw NullPointerException before then.
   */
  public List<Pair<String, String>> pairs;
  public final String tag;
  public final String text;
  public final TtmlStyle style;
  public final boolean isTextNode;
  public final long beginTime;
  public final long endTime;
  public final String id;
  public final String origin;
  public final String extent;
  /**
   * -1 means the node has no index, and hasIndex mirrors that.
   */
  public final int index;
  public final boolean isBlock;
  public final boolean hasIndex;
  /**
   * The builder range this node wrote during the latest traverse. applyStyles reads these offsets,
   * so it must follow a traverse on the same builder.
   */
  private int startOffset;
  private int endOffset;
  private String[] styleIds;
  /**
   * Stays null until the first addChild, which getChildCount and getChild both handle.
   */
  private List<TtmlNode> children;

  private TtmlNode(String tag, String text, int index, long beginTime, long endTime, String id, String origin, String extent, TtmlStyle style, String[] styleIds) {
    this.tag = tag;
    this.text = text;
    this.style = style;
    this.styleIds = styleIds;
    this.isTextNode = text != null;
    this.hasIndex = index != -1;
    // Text nodes are checked by the visitors as well
    this.isBlock = ((this.isTextNode) || ((tag != null)
     && ((tag.equals("p")) || (tag.equals("span")) || (tag.equals("div")) || (tag.equals("body")))));
    this.index = index;
    this.beginTime = beginTime;
    this.endTime = endTime;
    this.id = id;
    this.origin = origin;
    this.extent = extent;
  }

  private void addPair(Pair<String, String> pair) {
    pairs.add(pair);
  }

  public static TtmlNode createIndexedElement(String tag, int index, String id,
   String origin, String extent, long startTimeUs, long endTimeUs) {
    return new TtmlNode(tag, null, index, startTimeUs, endTimeUs, id, origin, extent, null, null);
  }

  public static TtmlNode createElement(String tag, long beginTime, long endTime, String id, String origin, String extent, TtmlStyle style, String[] styleIds) {
    return new TtmlNode(tag, null, -1, beginTime, endTime, id, origin, extent, style, styleIds);
  }

  public static TtmlNode createElementWithId(String tag, String id, long beginTime, long endTime, String origin, String extent, TtmlStyle style, String[] styleIds) {
    return new TtmlNode(tag, null, -1, beginTime, endTime, id, origin, extent, style, styleIds);
  }

  public static TtmlNode createTextNode(String text) {
    // Text nodes get -1 times, so isActiveAt treats them as active at any time.
    return new TtmlNode(null, TtmlUtils.normalizeText(text), -1, -1, -1, null, null, null, null, null);
  }

  /**
   * Edits the builder in place in six passes: collapse runs of spaces to one, drop a leading
   * space, drop spaces after a newline, drop a trailing space, drop spaces before a newline, and
   * drop one trailing newline. inputLength tracks the shrinking length. For example, "  a \n  b "
   * becomes "a\nb". Callers ignore the return value.
   */
  private CharSequence normalizeWhitespace(SpannableStringBuilder builder) {
    char c;
    char nextChar;
    char afterNewline;
    int inputLength = builder.length();
    for (int i = 0; i < inputLength; i++) {
      c = builder.charAt(i);
      if (c == ' ') {
        int j = i + 1;
        for (;  j < builder.length() && (builder.charAt(j) == ' ');  j++);
        int spacesCount = j - (i + 1);

        if (spacesCount > 0) {
          builder.delete(i, i + spacesCount);
          inputLength -= spacesCount;
        }
        
      }
    }

    if ((inputLength > 0) && (' ' == builder.charAt(0))) {
      builder.delete(0, 1);
      inputLength -= 1;
    }

    for (int i = 0; i < (inputLength - 1); i++) {
      c = builder.charAt(i);
      if ('\n' == c) {
        int nextIdx = i + 1;
        afterNewline = builder.charAt(nextIdx);
        if (' ' == afterNewline) {
          builder.delete(nextIdx, i + 2);
          inputLength -= 1;
        }
        
      }
    }

    int textLength = inputLength - 1;
    if ((inputLength > 0) && (' ' == builder.charAt(textLength))) {
      builder.delete(textLength, inputLength);
      inputLength -= 1;
    }

    for (int i = 0; i < (inputLength - 1); i++) {
      c = builder.charAt(i);
      if (' ' == c) {
        int nextIdx = i + 1;
        nextChar = builder.charAt(nextIdx);
        if ('\n' == nextChar) {
          builder.delete(i, nextIdx);
          inputLength -= 1;
        }
        
      }
    }

    textLength = inputLength - 1;
    if ((inputLength > 0) && ('\n' == builder.charAt(textLength)))
     builder.delete(textLength, inputLength);

    return builder;
  }

  /**
   * Depth-first search that stops at the first active node with an index and copies that node's
   * id, origin and extent into state. An inactive node's whole subtree is skipped, and siblings
   * are not visited once state.index is set.
   */
  private void resolveRegionAndIndex(long timeUs, IndexedRegion state) {
    if (isActiveAt(timeUs)) {
       if (index != -1) {
        state.index = index;

        state.region.id = id;
        state.region.origin = origin;
        state.region.extent = extent;
      }
      else {
        for (int i = 0; i < getChildCount(); i++) {
          TtmlNode child = getChild(i);
          
          if (state.index != -1)
           break;
          child.resolveRegionAndIndex(timeUs, state);
        }

      }
    }
  }

  /**
   * Searches only the direct children and returns the first whose tag matches, or null.
   */
  private TtmlNode findChildByTag(TtmlNode parent, String name) {
    for (int i = 0; i < parent.getChildCount(); i++) {
      TtmlNode child = parent.getChild(i);
      if ((child.tag != null) && (child.tag.equals(name))) {
        return child;
      }
    }
    return null;
  }

  /**
   * Only p elements, their descendants and indexed nodes contribute times, and -1 means unset. The
   * TreeSet keeps the times sorted and drops duplicates.
   */
  private void collectTimes(TreeSet<Long> output, boolean descendsPNode) {
    boolean isPNode = "p".equals(tag);
    if (descendsPNode || isPNode || hasIndex) {
      if (beginTime != -1) {
        output.add(beginTime);
      }
      if (endTime != -1) {
        output.add(endTime);
      }
    }

    if(null == children)
     return;
    for (int i = 0; i < children.size(); i++) {
      TtmlNode child = children.get(i);
      child.collectTimes(output, descendsPNode || isPNode);
    }
  }

  /**
   * Follows head, then layout, under this node and returns the first region child whose id equals
   * id. It returns null if any step is missing.
   */
  private RegionInfo findRegion(String id) {
    TtmlNode node = findChildByTag(this, "head");

    if (null == node)
     return null;

    node = findChildByTag(node, "layout");

    if (null == node)
     return null;

    for (int i = 0; i < node.getChildCount(); i++) {
      TtmlNode child = node.getChild(i);
      String childTag = child.tag;

      if (null != childTag) {
        boolean isRegionTag = childTag.equals("region");

        if (!isRegionTag)
         continue;

        String childId = child.id;

        boolean isMatchingId = childId.equals(id);

        if (isMatchingId) {
          RegionInfo region = new RegionInfo(child.id, child.origin, child.extent);
          return region;
        }
      }
    }

    return null;
  }

  /**
   * Builds one cue per distinct (origin, extent) pair among active block nodes. A pair is recorded
   * on region only when its text is non-empty, so region's pairs line up by index with the
   * returned cues.
   */
  private List<CharSequence> buildRollupCues(long timeUs, Map<String, TtmlStyle> globalStyles, TtmlNode region) {
    List<CharSequence> cues = null;
    List<Pair<String, String>> pairs = null;
    SpannableStringBuilder sb = new SpannableStringBuilder();
    UniquePairCollector allPairs = new UniquePairCollector(region);
    // This first pass only gathers the distinct pairs; the text it builds is discarded.
    traverse(timeUs, sb, false, allPairs);

    pairs = allPairs.getPairs();
    cues = new ArrayList(allPairs.getPairCount());

    for (Pair<String, String> pair : pairs) {
      PairFilterVisitor pairFilter = new PairFilterVisitor(region, pair);
      sb = new SpannableStringBuilder();
      // Each later pass keeps only the block nodes whose origin and extent are either unset or
      // equal to this pair.
      traverse(timeUs, sb, false, pairFilter);

      // Normalizing can empty the text, so the length is checked again before the cue is kept.
      if (sb.length() > 0) {
        applyStyles(sb, globalStyles, region);
        normalizeWhitespace(sb);
      }

      if (sb.length() > 0) {
        cues.add(sb);
        region.addPair(pair);
      }
    }
    return cues;
  }

  /**
   * Produces exactly one cue, which may be empty, and records exactly one pair. In traversal
   * order, the last non-null origin and extent among accepted block nodes win.
   */
  private List<CharSequence> buildCue(long timeUs, Map<String, TtmlStyle> styleMap, TtmlNode region) {
    List<CharSequence> cues = null;
    Pair<String, String> rootPair = null;
    SpannableStringBuilder sb = new SpannableStringBuilder();
    MergedPairCollector rootPairCollector = new MergedPairCollector(region);
    traverse(timeUs, sb, false, rootPairCollector);

    if (sb.length() > 0) {
      applyStyles(sb, styleMap, region);
      normalizeWhitespace(sb);
    }

    rootPair = rootPairCollector.toPair();
    region.addPair(rootPair);
    cues = new ArrayList<CharSequence>(Arrays.asList(new SpannableStringBuilder[] { sb }));

    return cues;
  }

  /**
   * The whole text must match "<w>px <h>px", so "640px 480px" sets gridCoords to (640, 480).
   * Numbers too large for an int give false.
   */
  private boolean parseCellResolution(String gridStr, Point gridCoords) {
    Pattern pattern = Pattern.compile("^(\\d+)px\\s+(\\d+)px");

    if (null == gridStr)
     return false;

    Matcher matcher = pattern.matcher(gridStr);

    boolean matches = matcher.matches();
    if (!matches)
     return false;

    int gridWidth = -1;
    int gridHeight = -1;
    try {
      String gridWidthStr = matcher.group(1);
      String gridHeightStr = matcher.group(2);
      gridWidth = Integer.parseInt(gridWidthStr);
      gridHeight = Integer.parseInt(gridHeightStr);
    }
    catch (NumberFormatException nfe) { return false; }

    gridCoords.set(gridWidth, gridHeight);

    return true;
  }

  /**
   * Reuses the existing list so that a fresh buildCues starts with no pairs.
   */
  private void resetPairs() {
    List<Pair<String, String>> pairs = this.pairs;
    if (null == pairs) {
      this.pairs = new ArrayList<Pair<String, String>>(4);
    }
    else {
      pairs.clear();
    }
  }

  /**
   * Styles the range this node filled in the last traverse, inheriting from or falling back to
   * region's style, then recurses. Nodes that added no text are skipped together with their
   * subtrees.
   */
  private void applyStyles(SpannableStringBuilder strBuilder, Map<String, TtmlStyle> styleMap, TtmlNode region) {
    int startOffset = this.startOffset;
    int endOffset = this.endOffset;

    if (startOffset != endOffset) {
      // A node with no resolved style takes the region's style. Otherwise the resolved style
      // inherits from the region's style before it is applied.
      TtmlStyle style = TtmlUtils.resolveStyle(this.style, styleIds, styleMap);

      if (null == style)
       style = region.style;
      else {
        style.inheritFrom(region.style);
      }

      if (null != style)
       TtmlUtils.applyStyle(strBuilder, startOffset, endOffset, style);

      // Children are styled over their own ranges from the same traverse; the recursion stops at
      // nodes that wrote nothing.
      for (int j = 0; j < getChildCount(); j++)
       getChild(j).applyStyles(strBuilder, styleMap, region);
    }

  }

  /**
   * Text and br are emitted only under a p ancestor. Outside a p, a text node falls through to the
   * activity check and the visitor. Text and br nodes keep endOffset equal to startOffset, so
   * their text is styled only through an ancestor's range. An inactive, rejected or metadata node
   * leaves an empty range and adds no children.
   */
  private SpannableStringBuilder traverse(long timeUs, SpannableStringBuilder strBuilder, boolean inParagraph, TtmlNodeVisitor visitor) {
    endOffset = startOffset = strBuilder.length();
    if (isTextNode && inParagraph) {
      strBuilder.append(text);
    } else if (("br".equals(tag)) && inParagraph) {
        strBuilder.append('\n');
      }
    else if ("metadata".equals(tag)) {
      // metadata is not rendered
    }
    else if (isActiveAt(timeUs)) {
      boolean accept = visitor.accept(this);
      if (accept) {
        boolean isPTag = "p".equals(tag);
        for (int i = 0; i < getChildCount(); i++) {
          TtmlNode child = getChild(i);
          child.traverse(timeUs, strBuilder, inParagraph || isPTag, visitor);
        }
        if (isPTag) {
          // Runs on the whole builder after each paragraph's children have been appended.
          TtmlUtils.normalizeParagraph(strBuilder);
        }

        endOffset = strBuilder.length();
      }
    }
    return strBuilder;
  }

  public void addChild(TtmlNode child) {
    if (null == children) {
      children = new ArrayList<TtmlNode>();
    }

    children.add(child);
  }

  // Fills the region origin and extent in pixels of the cell resolution; returns the node index or -1
  public int resolveRegionPosition(long timeUs, Point origin, Point extent, Point cellResolution) {
    // Proceeds only on a tt node whose extent parses as a cell resolution.
    boolean hasCellResolution = checkCellResolution(cellResolution);
    if (!hasCellResolution) {
      return -1;
    }
    IndexedRegion state = new IndexedRegion();
    resolveRegionAndIndex(timeUs, state);
    int nodeIndex = state.index;
    boolean noIndexedNode = nodeIndex == -1;
    if (noIndexedNode) {
      nodeIndex = -1;
      state.index = nodeIndex;
      return nodeIndex;
    }
    String regionId = state.region.id;
    boolean hasRegion = (null != regionId);
    if (hasRegion) {
      // Origin and extent declared on the region take precedence; the indexed node's own values
      // are used only where the region leaves them unset.
      RegionInfo regionInfo = findRegion(regionId);
      if (null != regionInfo) {
        String originText = regionInfo.origin;
        if (null == originText) {
          originText = state.region.origin;
        }
        String extentText = regionInfo.extent;
        if (null == extentText) {
          extentText = state.region.extent;
        }
        CssLength.CssLengthPair regionOrigin = new CssLength.CssLengthPair(originText);
        CssLength.CssLengthPair regionExtent = new CssLength.CssLengthPair(extentText);
        boolean isOriginComplete = regionOrigin.isComplete();
        boolean isExtentComplete = regionExtent.isComplete();
        if (!isOriginComplete || !isExtentComplete) {
          return -1;
        }

        // Only the horizontal units are checked here. For origin "10% 80%" with a cell resolution
        // of 640x480, toPixels gives (64, 384).
        int originHorizontalUnitType = regionOrigin.horizontal.getUnit();
        if (('%' != originHorizontalUnitType) && ('p' != originHorizontalUnitType))
         return -1;

        float originX = regionOrigin.horizontal.toPixels(cellResolution.x);
        float originY = regionOrigin.vertical.toPixels(cellResolution.y);
        // origin is written before the extent is checked, so a -1 returned below still leaves
        // origin changed.
        origin.set((int) originX, (int) originY);

        int extentHorizontalUnitType = regionExtent.horizontal.getUnit();
        if (('%' != extentHorizontalUnitType) && ('p' != extentHorizontalUnitType))
         return -1;

        float extentWidth = regionExtent.horizontal.toPixels(cellResolution.x);
        float extentHeight = regionExtent.vertical.toPixels(cellResolution.y);
        extent.set((int) extentWidth, (int) extentHeight);
      }
    }
    // Without a region id, the index is returned and origin and extent are left untouched.
    return nodeIndex;
  }

  public int getChildCount() {
    if(children == null) return 0;

    return children.size();
  }

  /**
   * Throws IndexOutOfBoundsException on a node that has no children.
   */
  public TtmlNode getChild(int index) {
    if (children == null) {
      throw new IndexOutOfBoundsException();
    }

    TtmlNode child = children.get(index);
    return child;
  }

  /**
   * Returns the distinct event times in ascending order.
   */
  public long[] getEventTimes() {
    TreeSet<Long> times = new TreeSet<Long>();
    long[] timesArray = null;
    int i = 0;
    boolean isPHost = false;
    collectTimes(times, isPHost);
    
    timesArray = new long[times.size()];
    Iterator<Long> iterator = times.iterator();
    for(;iterator.hasNext();) {
      long curTime = iterator.next().longValue();
      timesArray[i] = curTime;
      i++;
    }
    return timesArray;  
  }

  public boolean checkCellResolution(Point point) {
    if (tag.equals("tt")) {
      // On the tt node, the extent text holds the cell resolution.
      return parseCellResolution(extent, point);
    }
    return false;
  }

  /**
   * index lines up with the position of the cue in the list that buildCues returned for this
   * region.
   */
  public Pair<String, String> getStylePair(int index) {
    int posPair = index;
    Pair<String, String> _pairs  = pairs.get(posPair);
    return _pairs;
  }

  /**
   * Returns null when the region is inactive at timeUs.
   */
  public List<CharSequence> buildCues(long timeUs, Map<String, TtmlStyle> globalStyles, TtmlNode region) {
    // Activity is checked on region, but the text is gathered from this node's tree.
    boolean isActive = region.isActiveAt(timeUs);

    if (isActive) {
      region.resetPairs();
      String id = region.id;
      // A null region id throws here. "rollup" yields one cue per origin/extent pair.
      boolean isRollup = id.equals("rollup");
      if (isRollup)
       return buildRollupCues(timeUs, globalStyles, region);
      return buildCue(timeUs, globalStyles, region);
    }

    return null;
  }

  /**
   * -1 marks an open start or end. The start is inclusive and the end exclusive, so with begin
   * 1000 and end 2000 the node is active at 1000 but not at 2000.
   */
  public boolean isActiveAt(long timeUs) {
    if (((beginTime == -1) && (endTime == -1)) ||
     ((beginTime <= timeUs) && (endTime == -1)) ||
     ((beginTime == -1) && (timeUs < endTime)))
     return true;
     else if ((beginTime <= timeUs) && (timeUs < endTime))
     return true;
     return false;
  }

  /**
   * A returned true lets traverse descend into a node. targetId comes from the region node given
   * to the constructor.
   */
  public abstract static class TtmlNodeVisitor {
    
      protected final String targetId;

    abstract boolean accept(TtmlNode node);

    public TtmlNodeVisitor(TtmlNode node) {
      this.targetId = node.id;
    }

  }

  /**
   * Rejects, with its subtree, any block node whose non-null id differs from the target's. Each
   * accepted block node's origin and extent form a key such as "O10% 80%" (origin only) or ""
   * (neither set). Only the first pair for each key is kept, in traversal order.
   */
  public static class UniquePairCollector extends TtmlNodeVisitor {
    public static int INITIAL_CAPACITY = 4;
    private final List<String> seenKeys = new ArrayList<String>(INITIAL_CAPACITY);
    private final List<Pair<String, String>> uniquePairs = new ArrayList(INITIAL_CAPACITY);

    public UniquePairCollector(TtmlNode target) {
      super(target);
    }
    
    @Override
    public boolean accept(TtmlNode node) {
      boolean nodeIsAccepted = true;
      if (node.isBlock) {
        String nodeId = node.id;
        if ((nodeId != null) && (!(targetId.equals(nodeId))))
         return false;
        String seenKey = "";
        if (node.origin != null) {
          String nodeOrigin = node.origin;
          seenKey = "O" + nodeOrigin;
        }
        if (node.extent != null) {
          String nodeExtent = node.extent;
          seenKey = seenKey + "E" + nodeExtent;
        }
        boolean isNotDuplicate = (!(seenKeys.contains(seenKey)));
        if (isNotDuplicate) {
          seenKeys.add(seenKey);
          uniquePairs.add(new Pair(node.origin, node.extent));
        }

      }
      return nodeIsAccepted;
    }

    public List<Pair<String, String>> getPairs() {
      return uniquePairs;
    }

    public int getPairCount() {
      return uniquePairs.size();
    }

  }

  /**
   * Accepts the same nodes as UniquePairCollector, but each non-null origin or extent overwrites
   * the previous one.
   */
  public static class MergedPairCollector extends TtmlNodeVisitor {
    private String origin;
    private String extent;

    public MergedPairCollector(TtmlNode node) {
      super(node);
    }

    @Override
    public boolean accept(TtmlNode node) {
      boolean nodeIsAccepted = true;
      if (node.isBlock) {
        String nodeId = node.id;
        if ((nodeId != null) && (!(targetId.equals(nodeId))))
         return false;
        String nodeExtent = node.extent;
        if (nodeExtent != null)
         this.extent = nodeExtent;
        String nodeOrigin = node.origin;
        if (nodeOrigin != null)
         this.origin = nodeOrigin;

      }
      return nodeIsAccepted;
    }

    public Pair<String, String> toPair() {
      Pair<String, String> pair = new Pair<String, String>(origin, extent);
      return pair;
    }

  }

  /**
   * Rejects a block node whose id differs from the target's, or whose set origin or extent differs
   * from the pair's. Unset values on a node always pass.
   */
  public static class PairFilterVisitor extends TtmlNodeVisitor {
    private final Pair<String, String> pair;

    public PairFilterVisitor(TtmlNode target, Pair<String, String> pair) {
      super(target);
      this.pair = pair;
    }

    @Override
    public boolean accept(TtmlNode node) {
      boolean nodeIsAccepted = true;
      if (node.isBlock) {
        String nodeId = node.id;
        if ((nodeId != null) && (!(targetId.equals(nodeId))))
         return false;
        String nodeOrigin = node.origin;
        String pairOrigin = pair.first;
        if ((nodeOrigin != null) && (!(nodeOrigin.equals(pairOrigin))))
         return false;
        String nodeExtent = node.extent;
        String pairExtent = pair.second;
        if ((nodeExtent != null) && (!(nodeExtent.equals(pairExtent))))
         return false;

      }
      return nodeIsAccepted;
    }

  }

  private class RegionInfo {
    String id;
    String origin;
    String extent;

    RegionInfo(String id, String origin, String extent) {
      this.id = id;
      this.origin = origin;
      this.extent = extent;
    }

  }

  /**
   * The search state for resolveRegionAndIndex. index stays -1 until an active indexed node is
   * found.
   */
  private class IndexedRegion {
    int index = -1;
    RegionInfo region = new RegionInfo(null, null, null);

  }

}
