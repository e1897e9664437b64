package com.obnefen.eas.api.metamodel;

import java.net.URL;

import javax.xml.namespace.QName;

/**
 * A service-ref: the web service a client uses, named by its WSDL service QName and found in the
 * WSDL document at wsdlLocation.
 */
public class WebServiceReference
{
    private QName serviceName;
    private URL wsdlLocation;

    public WebServiceReference(QName serviceName, URL wsdlLocation)
    {
        this.serviceName = serviceName;
        this.wsdlLocation = wsdlLocation;
    }

    public QName getServiceName()
    {
        return serviceName;
    }

    public URL getWsdlLocation()
    {
        return wsdlLocation;
    }
}
