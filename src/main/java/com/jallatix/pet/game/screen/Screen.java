package com.jallatix.pet.game.screen;

import android.graphics.Canvas;

import com.jallatix.pet.game.Disposable;

/** Экран, содержащий игровые объекты */
public interface Screen extends Disposable {

    /** Обновить экран */
    void update();

    /** Отрисовать экран на холсте */
    void render(Canvas canvas);
}
