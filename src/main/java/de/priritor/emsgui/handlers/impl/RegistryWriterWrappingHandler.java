package de.priritor.emsgui.handlers.impl;

import de.priritor.emsgui.wizard.RegistryWriter;

/**
 * App handler that wraps a RegistryWriter; restoring resets the writer's setup.
 */
public abstract class RegistryWriterWrappingHandler extends AbstractAppHandler<RegistryWriter> {

    /**
     * The name is the handler key such as WP_MSIE; the wrapped writer is kept by the base class
     * for restore.
     */
    public RegistryWriterWrappingHandler(String name, RegistryWriter wrapped) {
        super(name, wrapped);
    }

    @Override
    public void restore() {
        wrapped.resetSetup();
    }
}
