/*
 * Adds nothing to the generic JSON-LD writer and registers that same writer as a provider from
 * this package.
 */
package minezo.integration.json.jackson.untyped;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonLDMessageBodyWriter 
				extends minezo.integration.json.jackson.JsonLDMessageBodyWriter {
}
