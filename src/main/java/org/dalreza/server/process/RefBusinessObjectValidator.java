/*
 * Contract for checking a BusinessObject, which signals an invalid object by throwing
 * RefException.
 */
package org.dalreza.server.process;

import org.dalreza.common.business.BusinessObject;
import org.dalreza.common.exception.RefException;

public interface RefBusinessObjectValidator {
    public void validateBusinessObject(BusinessObject bo) throws RefException;
}
