/*
 * Filters the announces by the labels of the selected chips and redraws the map so that it shows
 * one marker for each announce kept. It returns both the kept announces and the markers. Before
 * adding anything, it clears the map and the caller's marker list, and then fills that same list
 * again. When no chip is selected, every announce is shown. Markers are created through
 * HomeMapUtils, and the camera is fitted to a bounds builder that grows with each marker added.
 */
package fr.melbera.lescartons.Activities.Home;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.pchmn.materialchips.model.ChipInterface;

import fr.melbera.lescartons.Models.Models.AnnounceModel;
import fr.melbera.lescartons.Models.Models.RoomModel;
import fr.melbera.lescartons.Models.Models.StuffModel;

import java.util.ArrayList;
import java.util.List;

public class HomeSearchByCriteria {


    /**
     * The second element of the result is markersList itself, mutated in place, not a new list.
     * With no chips, the first element is announceSortedList itself, not a copy.
     */
    public static Pair<List<AnnounceModel>, List<Marker>> searchByStuffTypes(Context context, List<? extends ChipInterface> mChipList, GoogleMap mGoogleMap, List<Marker> markersList, List<AnnounceModel> announceSortedList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // Both clears must happen before any marker is added, otherwise markers from the previous
        // search would stay on the map and in the list.
        markersList.clear();
        mGoogleMap.clear();

        if (mChipList.isEmpty()) {
            for (AnnounceModel announce : announceSortedList) {
                Marker marker = HomeMapUtils.addMarker(context, announce, mGoogleMap);
                builder.include(marker.getPosition());
                markersList.add(marker);
            }
            Pair<List<AnnounceModel>, List<Marker>> pair = new Pair<>(announceSortedList, markersList);
            // The camera is animated once, after every marker's position has been included in the
            // bounds.
            HomeMapUtils.animateCamera(mGoogleMap, builder);
            return pair;
        } else {
            List<AnnounceModel> newAnnounceFiltered = new ArrayList<>();
            // An announce is kept as soon as one of its stuffs matches one of the chips
            announceLoop:
            for (AnnounceModel announce : announceSortedList) {
                // The outer loop goes over the chips, but the labelled continue leaves after the
                // first match. An announce whose stuffs match two chips, for example, still gets
                // one marker and one entry in the result.
                for (int i = 0; i < mChipList.size(); i++) {
                    if (announce.getRoom() != null) {
                        for (StuffModel s : announce.getRoom().getStuffs()) {
                            // Only the first translation's name is compared with the chip label,
                            // so the chips must use that same name; a type without translations
                            // matches no chip. Matching is exact and case-sensitive.
                            if (!s.getType().getTranslations().isEmpty() && s.getType().getTranslations().get(0).getName().equals(mChipList.get(i).getLabel())) {
                                Marker marker = HomeMapUtils.addMarker(context, announce, mGoogleMap);
                                markersList.add(marker);
                                builder.include(marker.getPosition());
                                // The camera is animated again after each match, using the bounds
                                // gathered so far, so the last animation covers every kept marker.
                                // If nothing matches, no animation runs and the map is left empty.
                                HomeMapUtils.animateCamera(mGoogleMap, builder);
                                newAnnounceFiltered.add(announce);
                                continue announceLoop;
                            }
                        }
                    }
                    // An announce can carry a single room, a list of rooms, or both. Each is
                    // searched for every chip, and rooms whose stuff list is null are skipped.
                    if (announce.getRooms() != null) {
                        for (RoomModel room : announce.getRooms()) {
                            if (room.getStuffs() != null) {
                                for (StuffModel stuff : room.getStuffs()) {
                                    if (!stuff.getType().getTranslations().isEmpty() && stuff.getType().getTranslations().get(0).getName().equals(mChipList.get(i).getLabel())) {
                                        Marker marker = HomeMapUtils.addMarker(context, announce, mGoogleMap);
                                        markersList.add(marker);
                                        builder.include(marker.getPosition());
                                        HomeMapUtils.animateCamera(mGoogleMap, builder);
                                        newAnnounceFiltered.add(announce);
                                        continue announceLoop;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Kept announces stay in the same order as announceSortedList.
            return new Pair<>(newAnnounceFiltered, markersList);
        }
    }
}
