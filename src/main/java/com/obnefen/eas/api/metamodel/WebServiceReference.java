package com.obnefen.eas.api.metamodel;

/**
 * A service-ref: the web service a client uses.
 */
public class WebServiceReference
{
}
