package com.zalvidor.emdk.xml;

/**
 * Thrown by ProvisioningDocParser when a characteristic holds a node that is neither a
 * characteristic nor a parm.
 */
public class BadNodeException extends Exception
{
}
