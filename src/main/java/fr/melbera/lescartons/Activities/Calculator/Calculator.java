/*
 * Estimates the resale value of a furniture or appliance item from its type label, age, purchase
 * price and condition. The type string selects one of six depreciation tables, and the age picks a
 * percentage from that table. The percentage, price and condition percentage are then multiplied
 * together and rounded to the nearest ten. The percentage is kept in a static field shared by
 * every call.
 */
package fr.melbera.lescartons.Activities.Calculator;

/**
 * This class estimates the value
 * of the stuff which is evaluated
 */
class Calculator {

    // Declaration of the variable for the
    // age depreciation of the stuff
    private static int stuffAgeDepreciation;

    /**
     * This method estimates the current price of the stuff
     * @return the estimated price, rounded to the nearest ten
     */
    static int estimatePrice(String stuffType, int stuffAge, double stuffPrice, int stuffState){

        // Switch statement between stuff types
        switch (stuffType){

            // Matching is exact on the French label, so case, accents and spelling must match the
            // caller's strings, or the default branch applies.
            case "Canapé":
            case "Canapé d'angle":
            case "Canapé-lit":
            case "Fauteuil":
            case "Lit":
            case "Lit simple":
            case "Lit double":
            case "Lit superposé":
            case "Matelas":
            case "Matelas 1 place":
            case "Matelas 2 places":
            case "Pouf":
            case "Coussin":
            case "Rideaux":
            case "Sommier":

                // Only ages 1 to 5 assign a value. For any other age, the static field keeps
                // whatever the previous call left in it, which is 0 before the first call.
                if (stuffAge == 1) { stuffAgeDepreciation = 59;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 51;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 38;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 22;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 17;}

                // Worked example for this table: type "Canapé", age 2 gives 51. With price 800 and
                // state 75, 0.51 × 800 × 0.75 = 306, divided by 10 gives 30.6, which rounds to 31,
                // and times 10 gives 310.
                break;


            // Wooden and storage furniture, along with "Autre", use this table. Its percentage for
            // age 1 is the highest of all six tables.
            case "Armoire":
            case "Bahu":
            case "Banc":
            case "Bibliothèque":
            case "Buffet":
            case "Bureau":
            case "Chaise":
            case "Chaise de bar":
            case "Chaise de bureau":
            case "Commode":
            case "Dressing":
            case "Etagère":
            case "Meuble à chaussures":
            case "Meuble de cuisine":
            case "Meuble TV":
            case "Rangement":
            case "Table":
            case "Table basse":
            case "Table de bar":
            case "Table de chevet":
            case "Table de salle à manger":
            case "Tabouret":
            case "Tabouret de bar":
            case "Vaisselier":
            case "Vitrine":
            case "Autre":
            case "Elément de cuisine":
            case "Miroir":
            case "Table haute":

                if (stuffAge == 1) { stuffAgeDepreciation = 65;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 50;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 37;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 29;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 20;}

                break;

            case "Accessoires":
            case "Cadre":
            case "Déco":
            case "Lampe":
            case "Tapis":
            case "Télévision":

                // This table falls by a fixed 10 points for each year of age, from 60 down to 20.
                if (stuffAge == 1) { stuffAgeDepreciation = 60;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 50;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 40;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 30;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 20;}

                break;

            case "Cafetière":
            case "Four":
            case "Micro-ondes":

                // Small kitchen appliances drop to 7 percent at age 5.
                if (stuffAge == 1) { stuffAgeDepreciation = 55;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 43;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 32;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 20;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 7;}

                break;

            case "Cuisinière":
            case "Electroménager":
            case "Lave-linge":
            case "Lave-vaisselle":
            case "Plaques":
            case "Refrigirateur":
            case "Sèche-linge":
            case "Congélateur":

                // Large appliances use this table. The label "Refrigirateur" must be matched with
                // exactly this spelling.
                if (stuffAge == 1) { stuffAgeDepreciation = 54;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 48;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 34;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 25;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 19;}

                break;

            case "Chaise d'extérieur":
            case "Salon de jardin":

                // Outdoor furniture starts at 65 like the wooden table but falls to 5 percent at
                // age 5.
                if (stuffAge == 1) { stuffAgeDepreciation = 65;}
                else if (stuffAge == 2) { stuffAgeDepreciation = 40;}
                else if (stuffAge == 3) { stuffAgeDepreciation = 30;}
                else if (stuffAge == 4) { stuffAgeDepreciation = 20;}
                else if (stuffAge == 5) { stuffAgeDepreciation = 5;}

                break;

            // An unlisted type sets the percentage to 0, so the whole product, and therefore the
            // returned estimate, is 0 regardless of the price.
            default:stuffAgeDepreciation = 0;break;

        }

        // Calculation of estimated price
        return (int)(Math.round((stuffAgeDepreciation / 100f) * stuffPrice * (stuffState / 100f) / 10) * 10);

    }

 }
