package com.jallatix.pet.game;

/** Загружаемый ресурс, который надо очистить */
public interface Disposable {

    /** Очистить ресурсы, используемые {@code this}. */
    void dispose();
}
