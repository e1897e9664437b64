package com.obnefen.jaxrpc.metamodel.wsdl;

/**
 * A WSDL document as read.
 */
public class WSDLDefinition
{
}
