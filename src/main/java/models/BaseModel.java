package models;

import java.io.Serializable;

/**
 * Base of the app's plain data models that are kept or passed around in serialised form.
 */
public class BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
}
