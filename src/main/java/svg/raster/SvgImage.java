/*
 * Loads SVG text from a URL or a Reader, keeps it as a GZIP-compressed interned string, and builds
 * a Batik GraphicsNode tree from it whose bounds become the drawing's coordinate box. paint maps
 * those bounds onto a requested rectangle in one of three ways: drawing a bitmap from a shared,
 * size-limited raster cache, re-parsing the source into a DOM that is copied into SVGGraphics2D
 * output, or painting the node tree directly. Static weak maps share compressed sources by URL,
 * and node trees and hit-test masks by source, so images with equal content reuse parsed data.
 * Each load path sets root and then calls updateBounds, which keeps bounds in step.
 */
package svg.raster;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDocumentFactory;
import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.svggen.DOMGroupManager;
import org.apache.batik.svggen.SVGGraphics2D;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ViewCSS;
import org.w3c.dom.svg.SVGDocument;

import svg.render.dom.SvgPostProcessor;
import y.b.cb;
import y.b.m;
import y.e.r;

public class SvgImage implements Cloneable
{
    /**
     * Tolerance used by isOrthogonal for near-zero column lengths and near-zero dot products.
     */
    private static final double EPSILON = 1e-8;
    private static final int BUFFER_SIZE = 8192;
    public static final int BOUNDS_VISUAL = 0;
    public static final int BOUNDS_GEOMETRY = 1;
    public static final int BOUNDS_UNION = 2;
    static final int BOUNDS_PRIMITIVE = 3;

    /**
     * Callers set this hint on a Graphics2D to choose between VECTORIZE, RASTERIZE and
     * DEFAULT_MODE for paint; a missing hint behaves like DEFAULT_MODE.
     */
    public static final RenderingHints.Key RENDER_MODE_KEY = new HintKey();
    public static final Object VECTORIZE = new HintLabel("force vectorization");
    public static final Object RASTERIZE = new HintLabel("force rasterization");
    public static final Object DEFAULT_MODE = new HintLabel("default");

    /**
     * Maps a URL to its compressed source so a second load of the same URL skips reading the
     * stream; weak keys let entries go once the URL object is unreachable.
     */
    private static final Map SOURCE_CACHE = Collections.synchronizedMap(new WeakHashMap(11));
    /**
     * Maps an interned compressed source to its built node tree, so images with identical content
     * share one GraphicsNode.
     */
    private static final Map NODE_CACHE = Collections.synchronizedMap(new WeakHashMap(11));
    /**
     * Shared raster cache of CachedImage entries, guarded by synchronizing on the object itself in
     * every place it is read or changed.
     */
    private static final cb entryList = new cb();
    private static int maxCacheSize = 10;
    private static int maxCacheBytes = 100000;
    private static boolean useRasterCache = true;
    /**
     * Smallest ratio of requested to cached pixel size that still reuses a larger cached bitmap;
     * 0.9 lets a 100x100 entry serve requests down to about 90x90.
     */
    private static double scaleTolerance = .9;
    /**
     * Hit-test masks keyed by source; a plain WeakHashMap, so getMask synchronizes on it.
     */
    private static final Map maskCache = new WeakHashMap(11);

    public static final byte POLICY_STRICT = 0;
    public static final byte POLICY_LENIENT = 1;
    public static final byte POLICY_AUTO = 2;
    /**
     * Read at each parse and node build, so a change affects later loads only, not trees already
     * built.
     */
    private static byte policy = POLICY_STRICT;

    private GraphicsNode root;
    private URL sourceUrl;
    /**
     * GZIP-compressed, UTF-8 encoded SVG text stored one byte per char and interned; it is the key
     * for the node, mask and raster caches.
     */
    private String source;
    /**
     * Recomputed by updateBounds whenever root or boundsType changes; null while nothing is
     * loaded.
     */
    private Rectangle2D bounds;
    private int boundsType = BOUNDS_VISUAL;


    public SvgImage()
    {
    }

    /**
     * Load failures are not thrown here; the image is left unloaded with null bounds.
     */
    public SvgImage(URL url)
    {
        loadUrl(url);
        updateBounds();
    }

    /**
     * The URL stays null, so parsing gets a time-based document URI.
     */
    public SvgImage(Reader source)
    {
        root = loadReaderNodeQuietly(source);
        updateBounds();
    }

    public Rectangle2D getBounds()
    {
        return bounds;
    }

     /**
      * Draws the image so that its bounds fill the rectangle x, y, width, height in the user space
      * of g, and does nothing while the image is unloaded or has no bounds.
      */
     public void paint(Graphics2D g, double x, double y, double width, double height)
    {
        final Rectangle2D bounds = this.bounds;
        if (root == null || bounds == null) return;

        // RASTERIZE forces a bitmap even when caching is off; VECTORIZE turns off the raster cache
        // but does not force vector output.
        final Object renderHint = g.getRenderingHint(RENDER_MODE_KEY);
        boolean forceRaster = RASTERIZE.equals(renderHint);
        boolean drawSvg = g instanceof SVGGraphics2D;
        AffineTransform transform = g.getTransform();
        // Caching needs a transform without shear, since a cached bitmap is drawn axis-aligned in
        // device pixels; rotations are allowed because they keep the axes orthogonal.
        boolean cacheEnabled = useRasterCache && isOrthogonal(transform) && !VECTORIZE.equals(renderHint);
        double baseSx = 1.0;
        double baseSy = 1.0;
        if (cacheEnabled) {
            baseSx = scaleFactorX(transform);
            baseSy = scaleFactorY(transform);
        }
        CachedImage cached = null;
        // Pixel size is the device size rounded up and at least 1, so a 10.2 unit width at scale 2
        // gives 20.4 and then 21 pixels.
        double scaledWidth = Math.max(width * baseSx, 1);
        double scaledHeight = Math.max(height * baseSy, 1);
        scaledWidth = Math.ceil(scaledWidth);
        scaledHeight = Math.ceil(scaledHeight);
        int cachedWidth = (int) scaledWidth;
        int cachedHeight = (int) scaledHeight;

        if (cacheEnabled) {
            m cell;
            // The list is walked under its lock, as other threads change it under that lock.
            synchronized (entryList) {
                // An entry matches when its source is the same and its size is identical, or when
                // it is slightly larger: a 91-pixel request against a 100-pixel entry gives (91 +
                // 0.5) / 100 = 0.915, inside 0.9 to 1, while a 101-pixel request gives 1.015 and
                // never reuses a smaller bitmap.
                for (cell = entryList.mf(); cell != null; cell = cell.d()) {
                    CachedImage ent = (CachedImage) cell.b();
                    double ratioX = (scaledWidth + 0.5) / ent.width;
                    double ratioY = (scaledHeight + 0.5) / ent.height;
                    if (source.equals(ent.source) && ((cachedWidth == ent.width && cachedHeight == ent.height)
                            || (ratioX <= 1.0 && ratioX >= scaleTolerance && ratioY <= 1.0 && ratioY >= scaleTolerance))) {
                        cached = ent;
                        break;
                    }
                }
                if (cached != null) {
                    entryList.b(cell);
                    entryList.i(cell);
                }
            }
        }

        // ARGB needs 4 bytes per pixel, counted in long to avoid int overflow; with the default
        // limit of 100000 bytes a 150x150 bitmap (90000 bytes) is cached but 200x200 (160000) is
        // not.
        final long size = (long) cachedWidth * (long) cachedHeight * 4;
        final boolean shouldCache = 0 < size && size < (long) maxCacheBytes;

        // A forced raster is drawn even if it is too large or caching is off; it is then used once
        // and not stored.
        if (cached == null && (forceRaster || (cacheEnabled && shouldCache))) {
            BufferedImage img = new BufferedImage(cachedWidth, cachedHeight, BufferedImage.TYPE_INT_ARGB);

            Graphics2D graphics = img.createGraphics();
            graphics.setRenderingHints(g.getRenderingHints());
            enableAntialiasing(graphics);
            // The graphics transform is scaled so the SVG bounds exactly fill the bitmap, then
            // shifted so the bounds origin lands at pixel 0,0.
            AffineTransform useTransform = graphics.getTransform();
            useTransform.scale(img.getWidth(null) / bounds.getWidth(),
                    img.getHeight(null) / bounds.getHeight());
            useTransform.translate(-bounds.getX(), -bounds.getY());
            graphics.setTransform(useTransform);
            // Batik's rendering hint naming the target bitmap, held through a WeakReference so the
            // hint does not keep the image alive.
            graphics.setRenderingHint(RenderingHintsKeyExt.KEY_BUFFERED_IMAGE, new WeakReference(img));
            root.paint(graphics);
            graphics.dispose();
            cached = new CachedImage(img, source, cachedWidth, cachedHeight);

            // When the cache is full, the oldest cell is reused for the new entry instead of
            // growing past maxCacheSize.
            if (cacheEnabled) {
                synchronized (entryList) {
                    if (entryList.size() > maxCacheSize - 1) {
                        m head = entryList.if_();
                        entryList.b(head); // remove first item
                        head.b(cached); // replace this object's data
                        entryList.i(head); // and append it to tail
                    } else {
                        entryList.t(cached);
                    }
                }
            }
        }

        if (cached != null) {
            AffineTransform zoom = AffineTransform.getTranslateInstance(x, y);
            // Reuse of a larger entry scales it down, for example 91 / 100 = 0.91; an exact size
            // match draws at 1.
            double sx = cachedWidth == cached.width ? 1.0 : (scaledWidth / cached.width);
            double sy = cachedHeight == cached.height ? 1.0 : (scaledHeight / cached.height);
            // Dividing by the base scale cancels the scale already in g's transform, so each
            // bitmap pixel maps to one device pixel; with scale 2 and width 50 the 100-pixel
            // bitmap is drawn at 0.5 in user space.
            zoom.scale(sx / baseSx, sy / baseSy);
            // Bilinear interpolation smooths the down-scaled reuse; the caller's previous
            // interpolation hint is restored afterwards, or removed if there was none.
            Object prevInterp =
                    g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(cached.image, zoom, null);
            if (prevInterp != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, prevInterp);
            } else {
                removeHint(g, RenderingHints.KEY_INTERPOLATION);
            }

        } else if (drawSvg) {
            // The export path needs a DOM rather than the node tree, so the source is parsed
            // again; a parse failure quietly draws nothing.
            SVGDocument doc = null;
            try {
                doc = parseDocument(source);
            } catch (IOException ex) {
            }
            if (doc == null) return;
            // An optional post processor supplied as a rendering hint may edit this fresh document
            // before it is copied into the output.
            SvgPostProcessor postProcessor = (SvgPostProcessor) g.getRenderingHint(SvgPostProcessor.HINT_KEY);
            if (postProcessor != null) {
                postProcessor.process(doc);
            }
            // A child graphics carries the transform that maps the SVG bounds onto x, y, width,
            // height, so the caller's g is left unchanged.
            SVGGraphics2D graphics = (SVGGraphics2D) g.create();
            AffineTransform useTransform = g.getTransform();
            useTransform.translate(x, y);
            useTransform.scale(width / bounds.getWidth(), height / bounds.getHeight());
            useTransform.translate(-bounds.getX(), -bounds.getY());
            graphics.setTransform(useTransform);
            // The root element is imported into the output document under a new group element, and
            // its computed CSS is inlined so the copy does not depend on the source document's
            // style sheets.
            Document factory = graphics.getDOMFactory();
            Element destParent = factory.createElement("g");
            Element origParent = doc.getDocumentElement();
            Node destElem = factory.importNode(origParent, true);
            destElem = inlineComputedStyles(doc, destElem);
            destParent.appendChild(destElem);
            new DOMGroupManager(graphics.getGraphicContext(), graphics.
                    getDOMTreeManager()).addElement(destParent);
            graphics.dispose();

        } else {
            // A child graphics keeps the translate, scale and antialiasing hints from leaking into
            // the caller's g.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.translate(x, y);
            g2.scale(width / bounds.getWidth(), height / bounds.getHeight());
            g2.translate(-bounds.getX(), -bounds.getY());
            enableAntialiasing(g2);
            root.paint(g2);
            g2.dispose();
        }
    }

    /**
     * For a plain scale or translate the x scale is read directly; otherwise it is the length of
     * the first matrix column, so a 90-degree rotation with scale 2 (m00 0, m10 2) gives 2.
     */
    private double scaleFactorX(AffineTransform transform)
    {
        if (isSimpleType(transform.getType())) {
            return transform.getScaleX();
        } else {
            // The helpers for both axes work the same way; the y factor is the length of the
            // second column.
            double m = transform.getScaleX();
            double n = transform.getShearY();
            return Math.sqrt(m * m + n * n);
        }
    }

    private double scaleFactorY(AffineTransform transform)
    {
        if (isSimpleType(transform.getType())) {
            return transform.getScaleY();
        } else {
            double p = transform.getShearX();
            double q = transform.getScaleY();
            return Math.sqrt(p * p + q * q);
        }
    }

    /**
     * Checks that the two matrix columns are perpendicular by taking the dot product of their unit
     * vectors: a rotation by any angle gives 0 and passes, while a shear of 1 gives columns (1,0)
     * and (1,1) with a dot product of about 0.707 and fails.
     */
    private static boolean isOrthogonal(AffineTransform transform)
    {
        if (isSimpleType(transform.getType())) {
            return true;
        }
        double len1, len2, scalar;
        double m = transform.getScaleX();
        double n = transform.getShearY();
        len1 = Math.sqrt(m * m + n * n);
        if (len1 == 0.0 || len1 < EPSILON) return false;
        double p = transform.getShearX();
        double q = transform.getScaleY();
        len2 = Math.sqrt(p * p + q * q);
        if (len2 == 0.0 || len2 < EPSILON) return false;
        // A column shorter than EPSILON has already returned false, so these divisions never
        // divide by zero.
        scalar = (m / len1) * (p / len2) + (n / len1) * (q / len2);
        return Math.abs(scalar) < EPSILON;
    }

    /**
     * True for the identity or for any mix of only translation and scale flags, the cases where
     * the matrix has no off-diagonal terms.
     */
    private static boolean isSimpleType(int type)
    {
        return type == AffineTransform.TYPE_IDENTITY
                || (type & TYPE_MASK) != 0 && (type & ~TYPE_MASK) == 0;
    }

    private static final int TYPE_MASK
            = AffineTransform.TYPE_TRANSLATION | AffineTransform.TYPE_UNIFORM_SCALE
                | AffineTransform.TYPE_GENERAL_SCALE;

    /**
     * Applied to the raster and direct-vector paths; the SVG export path leaves the caller's hints
     * as they are.
     */
    private static void enableAntialiasing(Graphics2D g2)
    {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    /**
     * Copies the computed style of the source document's root onto node as attributes, leaving out
     * properties the node already has as specified attributes; only the top node gets attributes,
     * not its descendants.
     */
    private static Node inlineComputedStyles(final SVGDocument doc, final Node node)
    {
        Map copiedStyles = null;
        final Element docElem = doc.getDocumentElement();
        if (docElem instanceof ViewCSS) {
            copiedStyles = new LinkedHashMap();
            // The local BridgeContext subclass exists to call its setDocument and
            // initializeDocument methods, which attach a CSS engine so getComputedStyle can
            // answer.
            final class CssEngineSetter extends BridgeContext
            {
                CssEngineSetter()
                {
                    super(new SvgAgent(getPolicy()));
                }

                void initialize(Document doc)
                {
                    setDocument(doc);
                    initializeDocument(doc);
                }
            }

            new CssEngineSetter().initialize(doc);

            ViewCSS viewCss = (ViewCSS) docElem;
            // A LinkedHashMap keeps the properties in the order the declaration lists them, so the
            // attributes are written in that order.
            CSSStyleDeclaration cssStyle = viewCss.getComputedStyle(docElem, null);

            for (int i = 0, n = cssStyle.getLength(); i < n; i++) {
                String pname = cssStyle.item(i);
                copiedStyles.put(pname, cssStyle.getPropertyValue(pname));
            }
        }
        // A non-element node, or a document root that is not a ViewCSS, is returned unchanged.
        if (node.getNodeType() == Node.ELEMENT_NODE && copiedStyles != null) {
            Element elem = (Element) node;
            NamedNodeMap attrs = elem.getAttributes();
            for (int i = 0, n = attrs.getLength(); i < n; i++) {
                Attr attr = (Attr) attrs.item(i);
                // Explicit attributes win over computed values, so they are dropped from the map
                // before the rest are written.
                if (attr.getSpecified()) {
                    copiedStyles.remove(attr.getName());
                }
            }
            for (Iterator it = copiedStyles.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                elem.setAttribute((String) e.getKey(), (String) e.getValue());
            }
        }
        return node;
    }

    /**
     * Unlike loadUrl, this method passes IOExceptions on to the caller. The URL is set first, as the
     * base URI of the parsed document.
     */
    public void readUrl(URL url) throws IOException
    {
        sourceUrl = url;
        root = loadUrlNode(url);
        updateBounds();
    }

    /**
     * Like readUrl, but an IOException is passed to r.b and leaves root null, so the image becomes
     * unloaded.
     */
    public void loadUrl(URL url)
    {
        sourceUrl = url;
        root = loadNodeQuietly(url);
        updateBounds();
    }

    public URL getUrl()
    {
        return sourceUrl;
    }

    /**
     * An unknown boundsType matches no case and leaves the previous bounds in place.
     */
    void updateBounds()
    {
        if (root == null) {
            bounds = null;

        } else {
            switch (boundsType) {
            case BOUNDS_VISUAL:
                bounds = root.getBounds();
                break;

            case BOUNDS_GEOMETRY:
                bounds = root.getGeometryBounds();
                break;

            case BOUNDS_PRIMITIVE:
                bounds = root.getPrimitiveBounds();
                break;

            // Union of the visual, geometry and primitive bounds, skipping any that are null, so
            // the result is null only if all three are.
            case BOUNDS_UNION:
                Rectangle2D sub;
                bounds = root.getBounds();
                sub = root.getGeometryBounds();
                if (bounds == null) {
                    bounds = sub;
                } else if (sub != null) {
                    bounds = bounds.createUnion(sub);
                }
                sub = root.getPrimitiveBounds();
                if (bounds == null) {
                    bounds = sub;
                } else if (sub != null) {
                    bounds = bounds.createUnion(sub);
                }
                break;
            }
        }
    }

    /**
     * Clears the URL first so a stale URL is not used as the document URI or cache key for this
     * content.
     */
    public void loadReader(Reader in) throws IOException
    {
        sourceUrl = null;
        root = loadReaderNode(in);
        updateBounds();
    }

    /**
     * Decompresses the stored source and writes the original SVG text; writes nothing while
     * unloaded.
     */
    public void writeSource(Writer w) throws IOException
    {
        if (source != null) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(
                        new InputStreamReader(
                                new GZIPInputStream(new CharSourceStream(source)),
                                "UTF-8"
                        ));
                char[] buffer = new char[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) > -1) {
                    w.write(buffer, 0, n);
                }

            } finally {
                if (in != null) in.close();
            }
        }
    }

    /**
     * Compares the stored compressed strings; two unloaded images count as the same.
     */
    public boolean isSameSource(SvgImage other)
    {
        if (this == other) return true;
        if (other == null) return false;
        String thisSource = this.source;
        String otherSource = other.source;
        return thisSource == null ? null == otherSource : thisSource.equals(otherSource);
    }

    public boolean isLoaded()
    {
        return root != null;
    }

    public int getBoundsType()
    {
        return boundsType;
    }

    /**
     * The value is not checked, and bounds are recomputed only when a tree is loaded.
     */
    public void setBoundsType(int boundsType)
    {
        this.boundsType = boundsType;
        if (isLoaded()) {
            updateBounds();
        }
    }

    private GraphicsNode loadNodeQuietly(URL url)
    {
        try {
            return loadUrlNode(url);
        } catch (IOException ex) {
            r.b(ex);
            return null;
        }
    }

    /**
     * The source field is set only after the tree has been built, so a parse error leaves the
     * previous source in place.
     */
    private GraphicsNode loadUrlNode(URL url) throws IOException
    {
        // On a cache hit the stream is not opened at all, so later changes to the resource at that
        // URL are not seen.
        String tmpSource = (String) SOURCE_CACHE.get(url);
        if (tmpSource == null) {
            String charset = CharsetDetector.detect(url, "UTF-8");

            Reader in = new InputStreamReader(url.openStream(), charset);
            tmpSource = compressSource(in);
        }

        GraphicsNode tmpRoot = nodeForSource(tmpSource);
        source = tmpSource;
        SOURCE_CACHE.put(url, source);
        return tmpRoot;
    }

    private GraphicsNode loadReaderNodeQuietly(Reader in)
    {
        try {
            return loadReaderNode(in);
        } catch (IOException ex) {
            r.b(ex);
            return null;
        }
    }

    /**
     * Unlike the URL path, reader content is not added to SOURCE_CACHE because there is no URL to
     * key it by.
     */
    private GraphicsNode loadReaderNode(Reader in) throws IOException
    {
        String tmpSource = compressSource(in);
        GraphicsNode tmpRoot = nodeForSource(tmpSource);
        source = tmpSource;
        return tmpRoot;
    }

    /**
     * Relies on the source being interned, so identical content reuses one cached tree and all
     * images share that same node.
     */
    private GraphicsNode nodeForSource(String tmpSource) throws IOException
    {
        GraphicsNode tmpRoot = (GraphicsNode) NODE_CACHE.get(tmpSource);
        if (tmpRoot == null) {
            SVGDocument doc = parseDocument(tmpSource);
            tmpRoot = buildNodeFromDocument(doc);
            NODE_CACHE.put(tmpSource, tmpRoot);
        }
        return tmpRoot;
    }

    /**
     * Reverses compressSource: each char is read back as a byte, un-gzipped and decoded as UTF-8
     * before Batik parses it.
     */
    private SVGDocument parseDocument(final String tmpSource) throws IOException
    {
        Reader in = null;
        try {
            in = new BufferedReader(
                            new InputStreamReader(
                                            new GZIPInputStream(new CharSourceStream(tmpSource)),
                                            "UTF-8"
                            ));

            UserAgent ua = new SvgAgent(getPolicy());
            SVGDocumentFactory factory = new SAXSVGDocumentFactory(ua.getXMLParserClassName());
            factory.setValidating(ua.isXMLParserValidating());

            return factory.createSVGDocument(documentUri(sourceUrl), in);

        } finally {
            if (in != null) in.close();
        }
    }

    /**
     * Without a URL the document URI is a file URI built from the current time, so relative
     * references in such a document do not resolve against any real location.
     */
    private static String documentUri(URL url)
    {
        if (url != null) {
            return url.toString();
        } else {
            return new StringBuffer("file:///").append(
                            System.currentTimeMillis()).
                    toString();
        }
    }

    /**
     * Encodes the text as UTF-8, gzips it and stores each compressed byte as one char; the writer
     * is closed before the string is read so the GZIP trailer is written.
     */
    private String compressSource(final Reader reader) throws IOException
    {
        BufferedReader in = null;
        try {
            in = new BufferedReader(reader);
            StringSink sink = new StringSink();
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(
                                new OutputStreamWriter(
                                                new GZIPOutputStream(sink),
                                                "UTF-8"
                                ));

                char[] buffer = new char[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) > -1) {
                    writer.write(buffer, 0, n);
                }
                writer.flush();
            } finally {
                if (writer != null) writer.close();
            }
            // Interning makes equal content yield one String instance, which the weak-keyed caches
            // rely on to share entries.
            return sink.toString().intern();

        } finally {
            if (in != null) in.close();
        }
    }

    // Collects the written bytes as a string, one char per byte.
    private static final class StringSink extends OutputStream
    {
        /**
         * Each char holds one byte value from 0 to 255.
         */
        private final StringBuffer buffer;

        public StringSink()
        {
            buffer = new StringBuffer(BUFFER_SIZE);
        }

        /**
         * Only the low 8 bits are kept, matching CharSourceStream, which reads each char back as
         * one byte.
         */
        public void write(int b) throws IOException
        {
            buffer.append((char) (b & 0xff));
        }

        public void close() throws IOException
        {
        }

        public String toString()
        {
            return buffer.toString();
        }
    }

    /**
     * Parser and builder both use a fresh SvgAgent carrying the current policy, so broken links
     * are resolved by the policy active at build time.
     */
    private static GraphicsNode buildNodeFromDocument(final SVGDocument doc)
    {
        SvgAgent ua = new SvgAgent(getPolicy());
        BridgeContext ctx = new BridgeContext(ua);
        return new GVTBuilder().build(ctx, doc);
    }

    /**
     * Replays a string made by StringSink as a byte stream, one byte per char, with mark and reset
     * support.
     */
    private static final class CharSourceStream extends InputStream
    {
        private final char[] chars;
        private int position;
        private int markPosition;
        private int limit;

        CharSourceStream(final String source)
        {
            chars = source.toCharArray();
            position = 0;
            markPosition = 0;
            limit = chars.length;
        }

        /**
         * The mask by 0xff undoes the one-char-per-byte storage.
         */
        public synchronized int read() throws IOException
        {
            return position < limit
                        ? (int) chars[position++] & 0xff
                        : -1;
        }

        public synchronized int available()
        {
            return limit - position;
        }

        /**
         * Clamps to the remaining length, so with 10 chars and position 8 a skip of 5 moves by 2;
         * a negative request skips nothing and returns 0.
         */
        public synchronized long skip(long n)
        {
            if (position + n > limit) n = limit - position;
            if (n < 0) return 0;
            position += (int) n;
            return n;
        }

        public void close() throws IOException
        {
        }

        public boolean markSupported()
        {
            return true;
        }

        public synchronized void mark(int readAheadLimit)
        {
            markPosition = position;
        }

        public synchronized void reset() throws IOException
        {
            position = markPosition;
        }
    }

    /**
     * Writes URL, bounds type and compressed source; readState must read them in the same order.
     */
    void writeState(ObjectOutputStream out) throws IOException
    {
        out.writeObject(sourceUrl);
        out.writeInt(boundsType);
        out.writeObject(source);
    }

    /**
     * Rebuilds the tree from the source instead of storing it, and refills SOURCE_CACHE so a later
     * load of the same URL finds it.
     */
    void readState(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        sourceUrl = (URL) in.readObject();
        boundsType = in.readInt();
        // Interning makes the restored source share the instance that is already used as a cache
        // key. An unloaded image was written with no source and stays unloaded.
        String tmpSource = (String) in.readObject();
        tmpSource = tmpSource == null ? null : tmpSource.intern();
        root = tmpSource == null ? null : nodeForSource(tmpSource);
        source = tmpSource;
        if (sourceUrl != null) {
            SOURCE_CACHE.put(sourceUrl, source);
        }
        updateBounds();
    }

    /**
     * Returns a clone of this image. The cloned image shares
     * cached document data with this image.
     */
    public Object clone()
    {
        // Fields are copied as they are, so the clone also shares the same node tree and bounds
        // rectangle.
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            // should never happen
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only the raster cache is emptied; the source, node and mask caches are not touched.
     */
    public static void clearCache()
    {
        synchronized (entryList) {
            entryList.clear();
        }
    }

    public static boolean isRasterCacheEnabled()
    {
        return useRasterCache;
    }

    public static void setRasterCacheEnabled(boolean doCache)
    {
        useRasterCache = doCache;
    }

    public static int getMaxCacheSize()
    {
        return maxCacheSize;
    }

    /**
     * The size is clamped to at least 1, and when it falls below the current entry count the
     * oldest entries are dropped.
     */
    public static void setMaxCacheSize(int size)
    {
        maxCacheSize = Math.max(size, 1);
        synchronized (entryList) {
            if (maxCacheSize < entryList.size()) {
                m cell = entryList.if_();
                while (maxCacheSize < entryList.size()) {
                    entryList.b(cell);
                    cell = cell.c();
                }
            }
        }
    }

    public static int getMaxCacheBytes()
    {
        return maxCacheBytes;
    }

    /**
     * Lowering the limit also drops cached bitmaps whose ARGB byte size exceeds the new value, for
     * example a 200x200 entry (160000 bytes) when the limit becomes 100000.
     */
    public static void setMaxCacheBytes(int bytes)
    {
        if (maxCacheBytes > bytes) {
            synchronized (entryList) {
                for (m cell = entryList.if_(); cell != null; cell = cell.c()) {
                    CachedImage ent = (CachedImage) cell.b();
                    if (bytes < ent.width * ent.height * 4) {
                        entryList.b(cell);
                    }
                }
            }
        }
        maxCacheBytes = bytes;
    }

    public static double getScaleTolerance()
    {
        return scaleTolerance;
    }

    /**
     * The value is not checked; since the ratio can never exceed 1, a value above 1 means only
     * exact size matches are reused.
     */
    public static void setScaleTolerance(double tolerance)
    {
        scaleTolerance = tolerance;
    }

    public static byte getPolicy()
    {
        return policy;
    }

    /**
     * Only the three POLICY constants are accepted; any other value throws
     * IllegalArgumentException and keeps the current policy.
     */
    public static void setPolicy(byte newPolicy)
    {
        switch (newPolicy) {
            case POLICY_STRICT:
            case POLICY_LENIENT:
            case POLICY_AUTO:
                policy = newPolicy;
                break;

            default:
                throw new IllegalArgumentException("Unsupported policy: " + newPolicy);
        }
    }

    /**
     * Tests whether x, y hits an opaque part of the image drawn at x0, y0 with the given size,
     * using a small mask instead of the full drawing.
     */
    boolean containsPoint(
            final double x, final double y,
            final double x0, final double y0, final double width, final double height)
    {
        BufferedImage mask = getMask();
        if (mask == null) return false;
        final int maskWidth = mask.getWidth();
        final int maskHeight = mask.getHeight();
        // Maps the point into mask pixels: an image drawn 200 wide with a 100-pixel mask and x -
        // x0 = 150 gives mx 75.
        double mx = (x - x0) * ((double) maskWidth / width);
        double my = (y - y0) * ((double) maskHeight / height);

        // Points outside the drawn rectangle never hit, and an alpha above 127 counts as a hit.
        if (mx >= 0 && my >= 0 && mx < (double) maskWidth && my < (double) maskHeight) {
            int alpha = (mask.getRGB((int) mx, (int) my) >> 24) & 0xff;
            return alpha > 127;
        }
        return false;
    }

    /**
     * Masks are shared by all images with the same source; a failed mask is not stored, so it is
     * tried again on the next call.
     */
    private BufferedImage getMask()
    {
        synchronized (maskCache) {
            BufferedImage mask = (BufferedImage) maskCache.get(source);
            if (mask == null) {
                mask = createMask();
                if (mask != null) {
                    maskCache.put(source, mask);
                }
            }
            return mask;
        }
    }

    /**
     * Draws the image into an ARGB bitmap whose longer side is at most 100 pixels, keeping the
     * aspect ratio, so 400x200 bounds give a 100x50 mask.
     */
    private BufferedImage createMask()
    {
        if (root == null) return null;
        Rectangle2D bounds = root.getBounds();
        if (bounds == null) return null;
        double w = bounds.getWidth();
        double h = bounds.getHeight();
        // Sizes come from the visual bounds of the tree even though paint maps the bounds chosen
        // by boundsType onto them.
        double maxDimen = Math.max(w, h);
        final double maxLimit = 100.0;
        if (maxDimen > maxLimit) {
            double sf = maxLimit / maxDimen;
            w *= sf;
            h *= sf;
        }
        final int width = (int) Math.rint(w);
        final int height = (int) Math.rint(h);
        if (width <= 0 || height <= 0) return null;

        BufferedImage plainImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = plainImage.createGraphics();
        try {
            paint(graphics, 0.0, 0.0, width, height);
            // SRC_IN with an opaque gray fill replaces every color but keeps each pixel's alpha,
            // so only coverage remains.
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_IN, 1f));
            graphics.setColor(new Color(128, 128, 128));
            graphics.fillRect(0, 0, width, height);
        } finally {
            graphics.dispose();
        }

        final Color transparent = new Color(0x00, 0x00, 0x00, 0x00);
        final Color semiTransparent = new Color(0x80, 0x80, 0x80, 0x00);
        // A two-entry 1-bit palette whose entry 0 is transparent, so each mask pixel ends up as
        // one of those two entries.
        final IndexColorModel colorModel = new IndexColorModel(1, 2,
                new byte[]{(byte) transparent.getRed(), (byte) semiTransparent.getRed()},
                new byte[]{(byte) transparent.getGreen(), (byte) semiTransparent.getGreen()},
                new byte[]{(byte) transparent.getBlue(), (byte) semiTransparent.getBlue()}, 0);
        BufferedImage maskImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY, colorModel);
        graphics = maskImage.createGraphics();
        try {
            graphics.drawImage(plainImage, 0, 0, null, null);
        } finally {
            graphics.dispose();
        }
        return maskImage;
    }

    /**
     * Graphics2D cannot remove a single hint, so all hints are copied, the key is dropped and the
     * full set replaces the old one.
     */
    static void removeHint(Graphics2D g2d, RenderingHints.Key key)
    {
        RenderingHints hints = new RenderingHints((Map) g2d.getRenderingHints());
        hints.remove(key);
        g2d.setRenderingHints(hints);
    }

    /**
     * Key type for RENDER_MODE_KEY; the id passed to the superclass only matters among keys of
     * this class.
     */
    private static final class HintKey extends RenderingHints.Key
    {
        private HintKey()
        {
            super(0);
        }

        /**
         * Accepts null or a HintLabel, so setting any other value type for this key fails.
         */
        public boolean isCompatibleValue(Object value)
        {
            return value == null || value instanceof HintLabel;
        }

    }

    /**
     * Marker values for the render mode hint; paint compares them with equals, which for this
     * class is object identity.
     */
    private static final class HintLabel
    {
        private final String label;

        private HintLabel(String label)
        {
            this.label = label;
        }

        public String toString()
        {
            return label;
        }
    }

    /**
     * Batik user agent used for every parse and build, with a non-validating parser and a fixed
     * viewport size.
     */
    static class SvgAgent extends UserAgentAdapter
    {
        private final byte brokenLinkPolicy;

        SvgAgent(byte brokenLinkPolicy)
        {
            this.brokenLinkPolicy = brokenLinkPolicy;
        }

        public boolean isXMLParserValidating()
        {
            return false;
        }

        public Dimension2D getViewportSize()
        {
            return new Dimension(400, 400);
        }

        public String getXMLParserClassName()
        {
            return "b.b.c.e";
        }

        /**
         * Chooses the document that replaces an unresolvable link: the strict and unknown policies
         * keep the base behaviour, the other two use BrokenLinkDocs.
         */
        public SVGDocument getBrokenLinkDocument(Element elt, String url, String message)
        {
            switch (brokenLinkPolicy) {
            case POLICY_STRICT:
                return super.getBrokenLinkDocument(elt, url, message);

            case POLICY_LENIENT:
                return BrokenLinkDocs.primaryDocument(elt);

            case POLICY_AUTO:
                return BrokenLinkDocs.secondaryDocument(elt);

            default:
                return super.getBrokenLinkDocument(elt, url, message);
            }
        }
    }

    /**
     * One raster cache entry: a bitmap of the given pixel size rendered for the given compressed
     * source.
     */
    static class CachedImage
    {
        final Image image;
        final String source;
        final int width;
        final int height;

        public CachedImage(final Image image, final String source, final int width, final int height)
        {
            this.image = image;
            this.source = source;
            this.width = width;
            this.height = height;
        }
    }
}
