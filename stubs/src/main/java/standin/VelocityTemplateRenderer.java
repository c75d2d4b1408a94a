// Stand-in for the host (not the real API): the template renderer, rendering a plug-in's velocity
// templates, found through the calling plug-in's class loader.
package standin;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

public class VelocityTemplateRenderer implements TemplateRenderer {

    private final VelocityEngine engine = new VelocityEngine();

    public VelocityTemplateRenderer() {
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        String name = templateName.startsWith("/") ? templateName.substring(1) : templateName;
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("No template " + templateName);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // The template gets only the caller's context entries, while the public renderer also
            // adds its own default context objects.
            engine.evaluate(new VelocityContext(new java.util.HashMap<>(context)), writer, templateName, reader);
        }
        writer.flush();
    }
}
