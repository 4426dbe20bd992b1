package it.proxima.prowebmobilityteam.app;

import androidx.core.content.FileProvider;

/*
 * Evita problemi nella condivisione all'esterno dell'applicazione di files.
 */
public class GenericFileProvider extends FileProvider {}
