// Stand-in for the host (not the real API): only what the plug-ins call.
package com.atlassian.jira.issue.fields.renderer.wiki;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.util.velocity.VelocityRequestContextFactory;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain renderer: wiki markup is not interpreted, the text is escaped and laid out in paragraphs.
 */
public class AtlassianWikiRenderer {

    private final EventPublisher eventPublisher;
    private final VelocityRequestContextFactory velocityRequestContextFactory;

    public AtlassianWikiRenderer(EventPublisher eventPublisher,
            VelocityRequestContextFactory velocityRequestContextFactory) {
        this.eventPublisher = eventPublisher;
        this.velocityRequestContextFactory = velocityRequestContextFactory;
    }

    /**
     * Each block separated by a blank line becomes a paragraph; line breaks inside a block become
     * {@code <br/>}.
     */
    public String render(String value, Object renderContext) {
        if (value == null) {
            return null;
        }
        List<String> paragraphs = new ArrayList<>();
        for (String block : renderAsText(value, renderContext).split("\n\\s*\n")) {
            if (!block.trim().isEmpty()) {
                String html = StringEscapeUtils.escapeHtml4(block.trim()).replace("\n", "<br/>\n");
                paragraphs.add("<p>" + html + "</p>");
            }
        }
        return String.join("\n", paragraphs);
    }

    /**
     * The text itself, with line ends made uniform.
     */
    public String renderAsText(String value, Object renderContext) {
        if (value == null) {
            return null;
        }
        return value.replace("\r\n", "\n").replace('\r', '\n');
    }

    public void destroy() {
    }
}
