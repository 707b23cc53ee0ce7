/*
 * Checks that database descriptions, templates and archive maps survive their XML tag encoding,
 * and that malformed input is rejected. Each encoded tag is printed to text and parsed again
 * before decoding, so only what survives serialisation is compared. One shared builder supplies a
 * description with every encoded field set. The config encoding is checked against the built
 * object, and the live message encoding is checked against id mapping, unmet messages and backoff
 * stats.
 */
package com.bridarix.impl.descriptions;

import static org.junit.jupiter.api.Assertions.*;

import com.bridarix.descriptions.Description;
import com.bridarix.descriptions.Description.LiveStatus;
import com.bridarix.descriptions.Description.Status;
import com.bridarix.descriptions.DescriptionArchives;
import com.bridarix.descriptions.DescriptionBackoffStats;
import com.bridarix.descriptions.Template;
import com.bridarix.impl.Constants;
import com.bridarix.impl.descriptions.DescriptionImpl.DescriptionBuilder;
import com.bridarix.impl.util.ArchiveUtil;
import com.bridarix.xml.Tag;
import com.bridarix.xml.TagFactory;
import com.bridarix.xml.XmlException;
import java.util.Map;
import org.junit.jupiter.api.Test;

class DescriptionTest {

    /**
     * Every field the encoders write is filled here, so a round trip that dropped any of them
     * would fail one of the equality checks below.
     */
    private static DescriptionBuilder builder() {
        DescriptionArchives archives = new DescriptionArchives();
        archives.putIfAbsent("peer1", new ArchiveUtil.Dirs("/a1", "/j1", "east", "sg1"));
        // Same peer but a different archive directory, so this is kept as a second entry rather
        // than replacing the first; the live message later expects two archives for this peer. Its
        // storage group is null.
        archives.putIfAbsent("peer1", new ArchiveUtil.Dirs("/a2", "/j2", "east", null));
        return new DescriptionBuilder().withName("db").withTemplateName("Single Host")
                .withOptions(Map.of("mem", "2g")).withGroupOptions(Map.of("te", Map.of("ping", "1")))
                .withTagConstraints(Map.of("sm", Map.of("zone", "a"))).withVariables(Map.of("HOST", "h1", "X", "y"))
                .withArchives(archives).withStatus(Status.STARTED).withDatabaseUuid("u-1");
    }

    /**
     * Text round trip, so decoding works on freshly parsed tags and never on the same objects the
     * encoder built.
     */
    private static Tag reparse(Tag tag) throws XmlException {
        return TagFactory.parseTag(tag.toString());
    }

    @Test
    void descriptionEncodesAndDecodesWithArchives() throws XmlException {
        DescriptionBuilder builder = builder();
        Description built = builder.build();
        Description decoded = DescriptionImpl.decodeConfig(reparse(builder.encodeConfig()));
        assertEquals("db", decoded.getName());
        assertEquals("Single Host", decoded.getTemplateName());
        assertEquals(built.getOptions(), decoded.getOptions());
        assertEquals(built.getGroupOptions(), decoded.getGroupOptions());
        assertEquals(built.getTagConstraints(), decoded.getTagConstraints());
        assertEquals(built.getVariables(), decoded.getVariables());
        assertEquals(built.getArchives().getAllArchives(), decoded.getArchives().getAllArchives());
        assertTrue(decoded.getArchives().findArchive("peer1", "/a1", "sg1"));
        assertEquals(Status.STARTED, decoded.getStatus());
        assertEquals("u-1", decoded.getDatabaseUuid());
        assertNull(decoded.getLiveStatus());

        Tag backoff = TagFactory.parseTag("<Backoff><Stats Type=\"SM\" MaxRetryCount=\"5\" RetryCount=\"2\""
                + " NextEnforcerTime=\"99\" StableId=\"peer1\" Id=\"7\"/></Backoff>");
        // The mapper is applied to ids when the message is encoded; the checks below show it
        // reaching the HOST variable value ("h1" becomes "h1@mapped") and the archive peer key
        // ("peer1" becomes "peer1@mapped").
        Tag message = builder.encodeMessage(id -> id + "@mapped", LiveStatus.UNMET,
                TagFactory.parseTag("<DatabaseRequirementsStatus><Region Region=\"east\"><M>need SM</M></Region>"
                        + "</DatabaseRequirementsStatus>"), backoff, TagFactory.createTag("Errors"));
        Description live = DescriptionImpl.decodeMessage(reparse(message));
        assertEquals(LiveStatus.UNMET, live.getLiveStatus());
        assertEquals("h1@mapped", live.getVariables().get("HOST"));
        assertEquals(2, live.getArchives().getArchives("peer1@mapped").size());
        // Each M child of a Region element becomes an unmet message under that region's name,
        // giving "east" -> [need SM].
        assertEquals("[need SM]", live.getUnmetMessages().get("east").toString());
        DescriptionBackoffStats stats = live.getBackoffStatus().get(0);
        assertEquals(2, stats.getRetryCount());
        assertEquals(99L, stats.getNextRetry());
        // The copy constructor accepts a decoded live description and can build from it again.
        assertEquals("db", new DescriptionBuilder(live).build().getName());
    }

    @Test
    void templateEncodesAndDecodes() throws XmlException {
        // A null requirements value stays null after the round trip and prints as
        // "requirements=null".
        Template template = TemplateImpl.decode(reparse(TemplateImpl.encode(new TemplateImpl("t", 3, "sum", "{}", null))));
        assertEquals("Template[name=t, version=3, summary=sum, options={}, requirements=null]", template.toString());
        // The unmanaged template keeps version -1 and requirements "[]" through encoding.
        Template unmanaged = TemplateImpl.decode(reparse(TemplateImpl.encode(TemplateImpl.getUnmanagedTemplate())));
        assertEquals(-1, unmanaged.getVersion());
        assertEquals("[]", unmanaged.getRequirements());
    }

    @Test
    void rulesAndErrors() throws XmlException {
        DescriptionArchives archives = new DescriptionArchives(builder().build().getArchives());
        // Same peer and archive directory "/a1" but a different journal directory is a conflict;
        // the next check shows the rejected entry left no trace under storage group sg2.
        assertThrows(IllegalArgumentException.class,
                () -> archives.putIfAbsent("peer1", new ArchiveUtil.Dirs("/a1", "/other", null, "sg2")));
        assertFalse(archives.containsKey("peer1", "sg2"));
        // The decoder accepts only its own element name, so a tag named Other fails at
        // construction.
        assertThrows(IllegalArgumentException.class,
                () -> new DescriptionImpl.DescriptionTagDecoder(TagFactory.createTag("Other"), true));
        assertThrows(IllegalArgumentException.class, () -> DescriptionImpl.decodeConfig(TagFactory.parseTag(
                "<Database DatabaseName=\"d\"><Template>t</Template><Options><Bad/></Options></Database>")));
        assertThrows(XmlException.class, () -> new DescriptionBackoffStats(TagFactory.parseTag("<Stats Type=\"x\"/>")));
        assertThrows(XmlException.class, () -> DescriptionImpl.decodeConfig(TagFactory.parseTag("<Database/>")));
        // A Status of MET is mapped differently by the two decoders: decodeConfig gives
        // Status.STARTED and decodeMessage gives LiveStatus.MET.
        Tag legacy = TagFactory.parseTag("<Database DatabaseName=\"d\"><Template>t</Template><Status>MET</Status></Database>");
        assertEquals(Status.STARTED, DescriptionImpl.decodeConfig(legacy).getStatus());
        assertEquals(LiveStatus.MET, DescriptionImpl.decodeMessage(legacy).getLiveStatus());
        assertEquals(Constants.UNMANAGED_TEMPLATE, DescriptionImpl.getUnmanagedDescription("d").getTemplateName());
    }
}
