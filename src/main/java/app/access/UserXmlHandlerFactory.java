/*
 * Supplies UserXmlHandler instances that all fill the same UserList. setUsers must come before
 * createHandler, since each handler keeps the list that was set when it was created.
 */
package app.access;

import app.xml.BaseXmlHandler;
import app.xml.BaseXmlHandlerFactory;

public class UserXmlHandlerFactory extends BaseXmlHandlerFactory
{
    private UserList users;


    //- BaseXmlHandlerFactory -/////////////////////////////////////////////////

    @Override
    protected BaseXmlHandler createHandler()
    {
        UserXmlHandler handler = new UserXmlHandler();
        handler.setUsers( users );
        return handler;
    }


    //- Public -////////////////////////////////////////////////////////////////


    public void setUsers( UserList users )
    {
        this.users = users;
    }
}
