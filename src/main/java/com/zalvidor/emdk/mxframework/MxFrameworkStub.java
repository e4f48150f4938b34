package com.zalvidor.emdk.mxframework;

/**
 * Binder base class for both ends of IMxFramework. asInterface gives a proxy for a remote
 * framework binder, and onTransact serves the framework's calls.
 */
public abstract class MxFrameworkStub extends IMxFramework.Stub
{
}
