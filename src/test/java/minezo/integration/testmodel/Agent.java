/*
 * Test class for the example Agent type; Person extends it.
 */
package minezo.integration.testmodel;

import minezo.annotations.SourceURI;
import minezo.integration.DefaultDynamicObjectIndividual;

@SourceURI("http://example.org/Agent")
public class Agent extends DefaultDynamicObjectIndividual
{
}
