package com.obnefen.jaxrpc.metamodel.wsdl;

import javax.wsdl.Definition;

/**
 * A WSDL document as read, held as a wsdl4j Definition.
 */
public class WSDLDefinition
{
    private Definition definition;

    public WSDLDefinition(Definition definition)
    {
        this.definition = definition;
    }

    public Definition getDefinition()
    {
        return definition;
    }
}
