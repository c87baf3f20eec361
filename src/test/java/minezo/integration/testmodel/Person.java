/*
 * Test class for the example Person type, more specific than Agent.
 */
package minezo.integration.testmodel;

import minezo.annotations.SourceURI;

@SourceURI("http://example.org/Person")
public class Person extends Agent
{
}
